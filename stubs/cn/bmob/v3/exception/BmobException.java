// Stand-in for Bmob's BmobException (see ../Bmob.java).
package cn.bmob.v3.exception;

public class BmobException extends Exception {
    public BmobException(String message) {
        super(message);
    }
}
