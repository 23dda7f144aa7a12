// Stand-in for Bmob's UpdateListener (see ../Bmob.java): the answer to one request.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class UpdateListener {
    public abstract void done(BmobException e);
}
