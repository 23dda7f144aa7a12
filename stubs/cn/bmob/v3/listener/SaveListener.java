// Stand-in for Bmob's SaveListener (see ../Bmob.java): the answer to one request.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}
