/*
 * Groups shipping retrieval methods under one section and keeps references to that section's
 * views: a header view, its text view and text, a RecyclerView and a chevron image. Callers fill
 * the list with addToList or setList and wire up the views with the setters, most of which return
 * this so calls can be chained.
 */
package com.dev.obat24.transaction;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShippingRetrievalCategory {

    List<ShippingRetrievalMethod> list;
    View header;
    TextView headerTextView;
    String headerText;
    RecyclerView recycler;
    ImageView imageChevron;

    public ShippingRetrievalCategory() {
    }

    /**
     * Creates the list on first use, so addToList works on a new instance and after setList(null).
     * The caller gets the live list, not a copy.
     */
    public List<ShippingRetrievalMethod> getList() {
        if(this.list == null) this.list = new ArrayList<>();

        return list;
    }

    public ShippingRetrievalCategory setList(List<ShippingRetrievalMethod> list) {
        this.list = list;
        return this;
    }

    public ShippingRetrievalCategory setHeader(View header) {
        this.header = header;
        return this;
    }

    public TextView getHeaderTextView() {
        return headerTextView;
    }

    public ShippingRetrievalCategory setHeaderTextView(TextView headerTextView) {
        this.headerTextView = headerTextView;
        return this;
    }

    public View getHeader() {
        return header;
    }

    public String getHeaderText() {
        return headerText;
    }

    /**
     * Returns void, unlike the view setters, so it cannot sit in the middle of a chain.
     */
    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public ShippingRetrievalCategory setRecycler(RecyclerView recycler) {
        this.recycler = recycler;
        return this;
    }

    public RecyclerView getRecycler() {
        return recycler;
    }

    public ImageView getImageChevron() {
        return imageChevron;
    }

    public void setImageChevron(ImageView imageChevron) {
        this.imageChevron = imageChevron;
    }

    public void addToList(ShippingRetrievalMethod method) {
        this.getList().add(method);
    }
}
