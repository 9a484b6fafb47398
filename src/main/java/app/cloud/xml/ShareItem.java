/*
 * Plain mutable holder for a shared item's code, path, name and size; each field has a getter and
 * setter and no validation.
 */
package app.cloud.xml;

public class ShareItem {

    private String code;
    private String path;
    private String name;
    /**
     * size is an int, so values above about 2.1 billion cannot be stored here.
     */
    private int size;


    public String getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
