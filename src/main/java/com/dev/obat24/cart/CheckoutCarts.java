/*
 * Holds the carts being checked out, lets a server result replace their prices, and passes the
 * list between Android components as a Parcelable. writeToParcel and the Parcel constructor must
 * write and read the list the same way for the round trip to work.
 */
package com.dev.obat24.cart;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckoutCarts implements Parcelable {

    List<Cart> cartList;

    public List<Cart> getCartList() {
        return cartList;
    }

    public void setCartList(List<Cart> cartList) {
        this.cartList = cartList;
    }

    /**
     * cartList must be set before this is called. Each key is a product id and each value a price;
     * ids with no matching cart are skipped. Example: {"12": 5000} on a cart with quantity 3 gives
     * price 5000 and subtotal 15000.
     */
    public void priceOverride(JsonObject result) {

        Set<Map.Entry<String, JsonElement>> entrySet = result.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String productId = entry.getKey();
            double price = entry.getValue().getAsDouble();

            //lookup
            Cart targetCart = null;
            // Only the first cart with a matching id is changed.
            for (Cart cart : cartList) {
                if (cart.getProductId().equals(productId)) {
                    targetCart = cart;
                    break;
                }
            }
            //override
            if (targetCart != null) {
                targetCart.setProductPrice(price);
                targetCart.setSubtotal(price * targetCart.getQuantity());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.cartList);
    }

    public CheckoutCarts() {
    }

    /**
     * readList fills a fresh list, using Cart's class loader to recreate each entry written by
     * writeList.
     */
    protected CheckoutCarts(Parcel in) {
        this.cartList = new ArrayList<Cart>();
        in.readList(this.cartList, Cart.class.getClassLoader());
    }

    public static final Parcelable.Creator<CheckoutCarts> CREATOR = new Parcelable.Creator<CheckoutCarts>() {
        @Override
        public CheckoutCarts createFromParcel(Parcel source) {
            return new CheckoutCarts(source);
        }

        @Override
        public CheckoutCarts[] newArray(int size) {
            return new CheckoutCarts[size];
        }
    };
}
