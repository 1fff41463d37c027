package com.dev.obat24.transaction.checkout.payment;

/**
 * One pickup outlet of the list: id, name, address and its distance in km as the server wrote it.
 */
public class ListOutlet {
    private Integer id;
    private String name;
    private String address;
    private String distance;

    public ListOutlet(Integer id, String name, String address, String distance) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.distance = distance;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }
}
