package welroren.secsignersigg;

/**
 * The size asked for a signature field that is placed automatically; a null value keeps the size
 * of the field's annotation.
 */
public class SignatureSizeOptions {

    /**
     * Width and height are independent; one may be set while the other stays null.
     */
    private Integer width;

    private Integer height;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
