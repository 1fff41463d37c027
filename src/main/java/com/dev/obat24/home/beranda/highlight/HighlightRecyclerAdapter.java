/*
 * Binds each highlight to a card that holds a title and up to three fixed product slots. Each slot
 * shows a product's name, price per unit and image, and a tap opens the product detail screen.
 * When a highlight has more than three products, the title and the "lihat semua" view open a
 * product list for that highlight. highlightType chooses the analytics event (1 or 2) and the list
 * type extra. Every listener is set or cleared on each bind, because recycled holders keep the
 * views and listeners of earlier items.
 */
package com.dev.obat24.home.beranda.highlight;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.home.MenuActivity;
import com.dev.obat24.product.detail.ProductDetailActivity;
import com.dev.obat24.product.list.ProductListActivity;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;

import java.util.List;

public class HighlightRecyclerAdapter extends RecyclerView.Adapter<HighlightRecyclerAdapter.ViewHolder> {

    private int highlightType;
    private Context context;
    private List<HighlightHelper.Highlight> highlights;

    /**
     * The list is stored by reference, so it is the same list the helper parsed.
     */
    HighlightRecyclerAdapter(Context context, List<HighlightHelper.Highlight> highlights, int type) {
        this.context = context;
        this.highlights = highlights;
        this.highlightType = type;
    }

    @Override
    public HighlightRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_highlight, parent, false);
        return new HighlightRecyclerAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Positions outside the list leave the holder as it was.
        if (position >= 0 && position < highlights.size()) {
            final HighlightHelper.Highlight highlight = highlights.get(position);
            // Only the first card shows the leading pad.
            LayoutUtils.getInstance().setVisibility(viewHolder.firstItemPad, position == 0);
            LayoutUtils.getInstance().setText(viewHolder.textViewTitle, highlight.title);
            // The loop visits every product, but only indexes 0 to 2 fill slots, since each holder
            // array has three entries. With 5 products, slots 0, 1 and 2 are filled and products 3
            // and 4 are skipped here.
            for (int i = 0; i < highlight.products.size(); i++) {
                if (i <= 2) {
                    final Product product = highlight.products.get(i);
                    // For example, a unit of "Strip" gives the formatted price followed by " /
                    // strip".
                    String priceText = AppUtils.getInstance().currencyFormat(product.getPrice()) + " / " + product.getSatuan().toLowerCase();
                    LayoutUtils.getInstance().setVisibility(viewHolder.layoutProducts[i], true);
                    LayoutUtils.getInstance().setVisibility(viewHolder.separatorProducts[i], true);
                    LayoutUtils.getInstance().setText(viewHolder.textViewProductNames[i], product.getName());
                    LayoutUtils.getInstance().setText(viewHolder.textViewProductPrices[i], priceText);

                    // A full imageUrl is used first. Otherwise the image name is appended to the
                    // product image base URL. The literal text "null" counts as missing in both
                    // fields.
                    String imageUrl = null;
                    if (product.getImageUrl() != null && !product.getImageUrl().isEmpty() && !product.getImageUrl().equals("null")) {
                        imageUrl = product.getImageUrl();
                    } else if (product.getImage() != null && !product.getImage().isEmpty() && !product.getImage().equals("null")) {
                        imageUrl = LinkUtil.getInstance().getImageProductBaseUrl() + product.getImage();
                    }
                    if (imageUrl != null) {
                        Glide.with(context)
                                .load(imageUrl)
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.product_placeholder)
                                .error(R.drawable.noimage))
                                .into(viewHolder.imageViewProducts[i]);
                    } else {
                        // The fallback image is set explicitly so a recycled slot does not keep a
                        // picture from an earlier product.
                        viewHolder.imageViewProducts[i].setImageResource(R.drawable.noimage);
                    }

                    // The listener captures this binding's product and replaces any listener left
                    // from an earlier bind.
                    viewHolder.layoutProducts[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The event is logged only when hosted in MenuActivity, and only for
                            // types 1 and 2.
                            if (context != null && context instanceof MenuActivity) {
                                MenuActivity activity = (MenuActivity) context;
                                if (highlightType == 1) activity.callFirebaseEvent("highlight_1");
                                if (highlightType == 2) activity.callFirebaseEvent("highlight_2");
                            }
                            Intent intent = new Intent(context, ProductDetailActivity.class);
                            intent.putExtra("INDICATOR_EXTRA_PRODUCT_ID", product.getID());
                            intent.putExtra("INDICATOR_EXTRA_PRODUCT_NAME", product.getName());
                            context.startActivity(intent);
                        }
                    });
                }
            }
            // Hides the slots past the last product. With 1 product, slots 1 and 2 are hidden and
            // their listeners cleared, so they cannot open a stale product. With 3 or more
            // products the loop does not run.
            for (int i = highlight.products.size(); i < 3; i++) {
                LayoutUtils.getInstance().setVisibility(viewHolder.layoutProducts[i], false);
                LayoutUtils.getInstance().setVisibility(viewHolder.separatorProducts[i], false);
                viewHolder.layoutProducts[i].setOnClickListener(null);
            }
            // "See all" appears only when some products did not fit into the three slots.
            if (highlight.products.size() > 3) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, not captured at bind time, so the
                        // tap uses the item currently shown. It is NO_POSITION once the item has
                        // been removed.
                        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        HighlightHelper.Highlight hl = highlights.get(viewHolder.getAdapterPosition());
                        Intent intent = new Intent(context, ProductListActivity.class);

                        // Type 2 selects the second highlight list, and any other type selects the
                        // default one.
                        if (highlightType == 2) intent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_PRODUCT_HIGHLIGHT2");
                        else intent.putExtra("INDICATOR_EXTRA_TYPE", "TYPE_PRODUCT_HIGHLIGHT");

                        intent.putExtra("INDICATOR_EXTRA_HIGHLIGHT_ID", hl.id);
                        intent.putExtra("INDICATOR_EXTRA_SEARCH_QUERY", hl.title);
                        context.startActivity(intent);
                    }
                };
                LayoutUtils.getInstance().setVisibility(viewHolder.viewArrow, true);
                LayoutUtils.getInstance().setVisibility(viewHolder.viewLihatSemua, true);
                viewHolder.titleContainer.setOnClickListener(listener);
                viewHolder.viewLihatSemua.setOnClickListener(listener);
            } else {
                // Listeners are cleared so a recycled card with three or fewer products does not
                // keep a "see all" action.
                LayoutUtils.getInstance().setVisibility(viewHolder.viewArrow, false);
                LayoutUtils.getInstance().setVisibility(viewHolder.viewLihatSemua, false);
                viewHolder.titleContainer.setOnClickListener(null);
                viewHolder.viewLihatSemua.setOnClickListener(null);
            }
        }
    }

    @Override
    public int getItemCount() {
        return highlights.size();
    }

    /**
     * The five arrays run in parallel: index 0, 1 and 2 hold the views of the first, second and
     * third product slots.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View firstItemPad;
        View titleContainer;
        TextView textViewTitle;
        View viewArrow;
        View viewLihatSemua;

        View layoutProducts[] = new View[3];
        ImageView imageViewProducts[] = new ImageView[3];
        TextView textViewProductNames[] = new TextView[3];
        TextView textViewProductPrices[] = new TextView[3];
        View separatorProducts[] = new View[3];

        ViewHolder(View itemView) {
            super(itemView);
            firstItemPad = itemView.findViewById(R.id.first_item_pad);
            titleContainer = itemView.findViewById(R.id.title_container);
            textViewTitle = (TextView)itemView.findViewById(R.id.title);
            viewArrow = itemView.findViewById(R.id.arrow);

            layoutProducts[0] = itemView.findViewById(R.id.layout_product_one);
            imageViewProducts[0] = (ImageView)itemView.findViewById(R.id.image_product_one);
            textViewProductNames[0] = (TextView)itemView.findViewById(R.id.text_product_name_one);
            textViewProductPrices[0] = (TextView)itemView.findViewById(R.id.text_product_price_one);
            separatorProducts[0] = itemView.findViewById(R.id.separator_product_one);

            layoutProducts[1] = itemView.findViewById(R.id.layout_product_two);
            imageViewProducts[1] = (ImageView)itemView.findViewById(R.id.image_product_two);
            textViewProductNames[1] = (TextView)itemView.findViewById(R.id.text_product_name_two);
            textViewProductPrices[1] = (TextView)itemView.findViewById(R.id.text_product_price_two);
            separatorProducts[1] = itemView.findViewById(R.id.separator_product_two);

            layoutProducts[2] = itemView.findViewById(R.id.layout_product_three);
            imageViewProducts[2] = (ImageView)itemView.findViewById(R.id.image_product_three);
            textViewProductNames[2] = (TextView)itemView.findViewById(R.id.text_product_name_three);
            textViewProductPrices[2] = (TextView)itemView.findViewById(R.id.text_product_price_three);
            separatorProducts[2] = itemView.findViewById(R.id.separator_product_three);

            viewLihatSemua = itemView.findViewById(R.id.lihat_semua);
        }
    }

}
