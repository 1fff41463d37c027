package com.dev.obat24.product.objects;

/**
 * Pairs a suggested text with its persen score and sorts suggestions by score.
 */
public class ProductSuggestion implements Comparable<ProductSuggestion> {

    private String value;
    private double persen;

    public String getValue() {
        return value;
    }

    public double getPersen() {
        return persen;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPersen(double persen) {
        this.persen = persen;
    }

    @Override
    public int compareTo(ProductSuggestion productSuggestion) {
        // Orders from highest to lowest: 0.8 against 0.5 returns -1, so 0.8 sorts first. Equal
        // scores return 0.
        return persen < productSuggestion.persen ?
                1 : persen > productSuggestion.persen ? -1 : 0;
    }
}
