/*
 * A promotion with id, image and url; only the image can be read back.
 */
package com.taldemex.usims.Object;

public class Promotion {

    String id;
    String image;
    String url;

    public Promotion(String id, String image, String url) {
        this.id = id;
        this.image = image;
        this.url = url;
    }

    public String getImage() {
        return image;
    }
}
