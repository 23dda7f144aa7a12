// Stand-in for Bmob's QueryListener (see ../Bmob.java): the answer to one request.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T result, BmobException e);
}
