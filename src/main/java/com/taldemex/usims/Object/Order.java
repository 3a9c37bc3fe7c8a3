/*
 * Carries only an id, handed to the inherited setId.
 */
package com.taldemex.usims.Object;

public class Order extends BObject {

    public Order(String id){
        this.setId(id);
    }

}
