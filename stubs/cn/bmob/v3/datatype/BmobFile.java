// Stand-in for Bmob's BmobFile (see ../Bmob.java): a stored file, known by its url.
package cn.bmob.v3.datatype;

public class BmobFile {
    private String url = "";

    public String getUrl() {
        return url;
    }
}
