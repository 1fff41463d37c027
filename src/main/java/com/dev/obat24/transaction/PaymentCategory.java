/*
 * Groups payment methods under one collapsible header. It holds the header view, its text view, a
 * chevron image, a RecyclerView, the header string and the list of PaymentMethod items. Most
 * setters return this, so calls can be chained; setHeaderText and setImageChevron return void.
 */
package com.dev.obat24.transaction;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PaymentCategory
{
    View header;
    TextView headerTextView;
    RecyclerView recycler;
    String headerText;
    List<PaymentMethod> list;
    ImageView imageChevron;

    public PaymentCategory()
    {

    }

    /**
     * Creates an empty list on first use, so callers never get null, and items added to the
     * returned list are kept. After setList(null), the next call creates a new empty list.
     */
    public List<PaymentMethod> getList() {
        if(list == null)
        {
            list = new ArrayList<>();
        }
        return list;
    }

    public PaymentCategory setList(List<PaymentMethod> list) {
        this.list = list;
        return this;
    }

    public PaymentCategory setHeader(View header) {
        this.header = header;
        return this;
    }

    public TextView getHeaderTextView() {
        return headerTextView;
    }

    public PaymentCategory setHeaderTextView(TextView headerTextView) {
        this.headerTextView = headerTextView;
        return this;
    }

    public View getHeader() {
        return header;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public PaymentCategory setRecycler(RecyclerView recycler) {
        this.recycler = recycler;
        return this;
    }

    public RecyclerView getRecycler() {
        return recycler;
    }

    public ImageView getImageChevron()
    {
        return imageChevron;
    }

    public void setImageChevron(ImageView imageChevron)
    {
        this.imageChevron = imageChevron;
    }

    /**
     * Goes through getList() rather than the field, so adding to a category with no list yet first
     * creates one.
     */
    public void addToList(PaymentMethod data)
    {
        getList().add(data);
    }
}
