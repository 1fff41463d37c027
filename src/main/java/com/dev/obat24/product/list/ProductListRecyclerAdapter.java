/*
 * Binds a mixed list of products, gift bundles (bingkisan), banners and tag rows into cards from
 * one shared layout. onBindViewHolder fills the horizontal tag list and chooses which of the
 * banner and content sections show. It then passes the row to showProduct or showBingkisan by its
 * type string, and those set the image, price and labels and wire the listeners. The listeners
 * write cart changes through AppUtils and call back into the host activity. That host is cast to
 * ProductListActivity or BingkisanDetailActivity by isFromBingkisanActivity, and it also holds the
 * button-row height that the first measured row stores for all later rows.
 */
package com.dev.obat24.product.list;

import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.account.login.LoginActivity;
import com.dev.obat24.base.BaseActivity;
import com.dev.obat24.bingkisan.Bingkisan;
import com.dev.obat24.bingkisan.BingkisanDetailActivity;
import com.dev.obat24.cart.Cart;
import com.dev.obat24.product.objects.Product;
import com.dev.obat24.tools.AppUtils;
import com.dev.obat24.tools.DebugUtils;
import com.dev.obat24.tools.LayoutUtils;
import com.dev.obat24.tools.LinkUtil;
import com.dev.obat24.tools.RedirectHelper;
import com.dev.obat24.tools.RepeatListener;
import com.dev.obat24.tools.Tag;
import com.dev.obat24.tools.TagAdapter;
import com.dev.obat24.transaction.checkout.address.CheckoutAddressActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductListRecyclerAdapter extends RecyclerView.Adapter<ProductListRecyclerAdapter.ProductViewHolder> {
	/**
	 * Host screen: the Glide context, the source of the database helper, and the target of casts
	 * to the two concrete host types.
	 */
	private BaseActivity activity;
	/**
	 * Kept by reference, so the wishlist remove handler shrinks the caller's list in place.
	 */
	private List<ProductOrBingkisan> productOrBingkisans;
	/**
	 * Only turns on the remove button in showProduct, which reads it at bind time.
	 */
	private boolean isWishlist;
	/**
	 * Fixed in the constructor; every later cast between ProductListActivity and
	 * BingkisanDetailActivity is chosen by this flag.
	 */
	private boolean isFromBingkisanActivity;

	public ProductListRecyclerAdapter(BaseActivity activity, List<ProductOrBingkisan> productOrBingkisans) {
		this.activity = activity;
		this.productOrBingkisans = productOrBingkisans;

		this.isFromBingkisanActivity = activity instanceof BingkisanDetailActivity;
	}

	/**
	 * Returns this so it can be chained after construction; call it before rows bind, because
	 * already bound rows keep their state.
	 */
	ProductListRecyclerAdapter setWishlist(boolean isWishlist) {
		this.isWishlist = isWishlist;
		return this;
	}

	@Override
	public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is ignored: every row uses the same layout, and binding switches its sections
		// on and off.
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.product_list_recycler, parent, false);
		return new ProductViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final ProductViewHolder holder, int position) {
		// Out-of-range positions are skipped, which leaves the holder showing whatever it held
		// before.
		if (position >= 0 && position < productOrBingkisans.size()) {
			final ProductOrBingkisan productOrBingkisan_ = productOrBingkisans.get(position);

			//region TAGS product

			if(productOrBingkisan_.getTags() != null && productOrBingkisan_.getTags().length > 0) {
				List<Tag> tags = new ArrayList<>();

				// Runs from 0 to length - 1 inclusive, so each tag string becomes one Tag in
				// order.
				for (int tagIndex = 0; tagIndex <= productOrBingkisan_.getTags().length - 1; tagIndex ++) {
					tags.add(new Tag(productOrBingkisan_.getTags()[tagIndex]));
				}

				TagAdapter adapter = new TagAdapter(activity, tags);
				// The tags lay out in one row.
				holder.tagRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
				holder.tagRecycler.setAdapter(adapter);
			} else {
				// Clears the tag list so a recycled holder does not keep the tags of the row it
				// showed before.
				holder.tagRecycler.setAdapter(null);
			}

			//endregion

			//region BANNER

			if (productOrBingkisan_.isBanner) {
				// There are three cases: a banner hides the content and shows the banner image
				// card; a tag row shows bannerLayout without the image card; any other row shows
				// the content and hides bannerLayout.
				holder.contentLayout.setVisibility(View.GONE);
				holder.bannerImageLayout.setVisibility(View.VISIBLE);
				holder.bannerLayout.setVisibility(View.VISIBLE);

				Glide.with(activity)
					.load(productOrBingkisan_.getBannerImageUrl())
					.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.slider_default)
					.error(R.drawable.slider_default))
					.into(holder.bannerImage);

				// An empty URL removes the listener, so a recycled holder cannot redirect to a URL
				// left from an earlier banner.
				if (!productOrBingkisan_.getBannerUrl().isEmpty()) {
					holder.bannerImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							new RedirectHelper(activity).setUri(productOrBingkisan_.getBannerUrl()).redirectHandled();
						}
					});
				} else {
					holder.bannerImage.setOnClickListener(null);
				}
			}else if(productOrBingkisan_.getTags() != null && productOrBingkisan_.getTags().length > 0) {
				holder.contentLayout.setVisibility(View.GONE);
				holder.bannerImageLayout.setVisibility(View.GONE);
				holder.bannerLayout.setVisibility(View.VISIBLE);
			} else {
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.bannerLayout.setVisibility(View.GONE);

			}

			//endregion

			if (productOrBingkisan_.getType().equals("TYPE_PRODUCT"))
				showProduct(holder, productOrBingkisan_.getProduct());
			else if (productOrBingkisan_.getType().equals("TYPE_BINGKISAN"))
				showBingkisan(holder, productOrBingkisan_.getBingkisan());
		}
	}

	/**
	 * Everything sits in one try block, so any exception is logged and the row stays partly bound,
	 * with the steps after the failure skipped.
	 */
	private void showProduct(final ProductViewHolder holder, final Product product) {
		if (product != null) {
			try {
				// Null, an empty string and the literal text "null" all count as no image.
				if (product.getImage() != null && !product.getImage().isEmpty() && !product.getImage().equals("null") && activity != null) {
					Glide.with(activity)
							.load(LinkUtil.getInstance().getImageProductBaseUrl() + product.getImage())
							.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
							.placeholder(R.drawable.product_placeholder)
							.error(R.drawable.noimage))
							.into(holder.imageView);
				}else {
					// Set explicitly so a recycled holder does not keep the previous row's
					// picture.
					holder.imageView.setImageResource(R.drawable.noimage);
				}

				// A null resource id means there is no type logo, so the view is hidden rather
				// than left with an old image.
				Integer productTypeResource = product.getLogoProductTypeResource();
				if(productTypeResource != null) {
					holder.logoProductType.setImageResource(productTypeResource);
					LayoutUtils.getInstance().setVisibility(holder.logoProductType, true);
				}else {
					LayoutUtils.getInstance().setVisibility(holder.logoProductType, false);
				}

				// The unit is appended in lowercase: when getSatuan() returns "Strip", the text
				// becomes the formatted price followed by " / strip".
				String priceText = AppUtils.getInstance().currencyFormat(product.getPrice());

				if (product.getSatuan() != null) {
					priceText += " / " + product.getSatuan().toLowerCase();
				}

				holder.mainText.setText(product.getName());
				holder.priceText.setText(priceText);

				holder.mainLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The product is read again by adapter position at click time, and the >=
						// 0 check skips NO_POSITION (-1) when the holder is no longer bound.
						final Product product = holder.getAdapterPosition() >= 0 ? productOrBingkisans.get(holder.getAdapterPosition()).getProduct() : null;
						if (product != null) {
							if (!isFromBingkisanActivity) {
								((ProductListActivity) activity).goToProductDetail(product.getID(), product.getName());
							}else {
								((BingkisanDetailActivity) activity).goToProductDetail(product.getID(), product.getName());
							}
						}
					}
				});

				// This listener uses the product captured at bind time. A logged-in user goes to
				// the checkout address screen with the request flag and the product. Without a
				// login, the user goes to the login screen with return-on-success and the request
				// flag.
				holder.request.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (activity.getDbHelper().getLoggedinAccount() != null) {
							Intent intent = new Intent(activity.act(), CheckoutAddressActivity.class);
							intent.putExtra("INDICATOR_EXTRA_REQUEST", true);
							// The product goes in as an intent extra, so Product must be
							// Serializable or Parcelable for this overload to compile.
							intent.putExtra("INDICATOR_EXTRA_PRODUCT", product);
							activity.startActivity(intent);
						}else {
							Intent intent = new Intent(activity.act(), LoginActivity.class);
							intent.putExtra("INDICATOR_RETURN_ON_SUCCESS", true);
							intent.putExtra("INDICATOR_EXTRA_REQUEST", true);
							activity.startActivity(intent);
						}
					}
				});

				// The old price shows only when the current price is lower. For example, 8000
				// against 10000 shows the old price struck through, while 10000 against 10000
				// blanks it.
				if (product.isPromo()) {
					if (holder.priceTextOld != null && product.getPriceOld() != null) {
						if (product.getPrice() < product.getPriceOld()) {
							holder.priceTextOld.setText(AppUtils.getInstance().currencyFormat(product.getPriceOld().doubleValue()));
							// The strike flag is OR-ed in so that the other paint flags already on
							// the view are kept.
							holder.priceTextOld.setPaintFlags(holder.priceTextOld.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						} else {
							holder.priceTextOld.setText("");
						}
					}

					// The promo label follows showPromoLabel() and not isPromo(), so a promo
					// product can still hide the label.
					LayoutUtils.getInstance().setVisibility(holder.promoBanner, product.showPromoLabel());
				}else {
					if (holder.priceTextOld != null) {
						holder.priceTextOld.setText("");
					}

					LayoutUtils.getInstance().setVisibility(holder.promoBanner, false);
				}

				// The button row height is 30% of the image's measured height. Example: an image
				// 200 px tall gives a 60 px row. The first row to measure stores the value on the
				// activity, and later rows reuse it. The listener runs once: setting the height asks
				// for another layout pass, so a listener left registered would relayout forever.
				holder.imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						holder.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						int heightImage;
						// A height already stored on the matching host is reused, so every row
						// gets the same button height; otherwise this row measures and stores it.
						if (!isFromBingkisanActivity && ((ProductListActivity) activity).isButtonHeightDeclared()) {
							heightImage = ((ProductListActivity) activity).getButtonLayoutHeight();
						}else if (isFromBingkisanActivity && ((BingkisanDetailActivity) activity).isButtonHeightDeclared()) {
							heightImage = ((BingkisanDetailActivity) activity).getButtonLayoutHeight();
						}else {
							holder.imageView.getMeasuredWidth();
							heightImage = (holder.imageView.getMeasuredHeight() * 30) / 100;

							if (!isFromBingkisanActivity)
								((ProductListActivity) activity).setButtonLayoutHeight(heightImage);
							else
								((BingkisanDetailActivity) activity).setButtonLayoutHeight(heightImage);
						}

						// Only the first visible view among the picker, the out-of-stock view and
						// the request button, in that order, gets the height. The listener fires
						// after bind, so it sees the visibilities set further down in this method.
						if (holder.numberPickerLayout.getVisibility() == View.VISIBLE) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.numberPickerLayout.getLayoutParams();
							params.height = heightImage;
							holder.numberPickerLayout.setLayoutParams(params);
						}else if (holder.outStock.getVisibility() == View.VISIBLE) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.outStock.getLayoutParams();
							params.height = heightImage;
							holder.outStock.setLayoutParams(params);
						}else if (holder.request.getVisibility() == View.VISIBLE) {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.request.getLayoutParams();
							params.height = heightImage;
							holder.request.setLayoutParams(params);
						}
					}
				});

				// The cart picker works only in the product list host. The bundle detail host
				// hides the picker and shows the bundle quantity instead.
				if (!isFromBingkisanActivity) {
					// The taps parse this text back with Integer.parseInt, so it must stay a plain
					// integer string. A parse failure would throw inside the tap handler.
					holder.numberPickerText.setText(AppUtils.getInstance().standardNumberFormat(activity.getDbHelper().getProductQuantityInCart(product.getID().toString())));

					// The step comes from the product as it was bound. For example, with a step of
					// 5 and the text at 10, a tap asks for 15.
					final int step = product.getMultiplyQty();
					holder.numberPickerPlus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (holder.getAdapterPosition() >= 0 && holder.getAdapterPosition() < productOrBingkisans.size()) {
								final Product product = productOrBingkisans.get(holder.getAdapterPosition()).getProduct();

								if (product != null) {
									Integer currentQuantity = Integer.parseInt(holder.numberPickerText.getText().toString());
									Integer newQuantity = currentQuantity + step;

									// The step is added only when the new total stays within
									// getMaxQty(). With a maximum of 12, going from 10 to 15 is
									// ignored.
									if (newQuantity <= product.getMaxQty()) {
										// The Cart carries only the step as its quantity and a
										// total price for that step. For example, a step of 5 at
										// price 2000 gives qty 5.0 and a total of 10000.0.
										double qty = step;
										double totalPrice = qty * product.getPrice();

										String satuan = product.getSatuan();

										AppUtils.getInstance().addToCart(
												activity,
												new Cart(
														String.valueOf(product.getID()),
														product.getImage(),
														product.getName(),
														product.getPrice(),
														product.getMaxQty(),
														product.getMultiplyQty(),
														product.getResep(),
														qty,
														totalPrice,
														satuan,
														product.getPacket()
												)
										);

										// The shown number changes only after the cart is written,
										// and the host's total is refreshed next.
										holder.numberPickerText.setText(String.valueOf(newQuantity));
										((ProductListActivity) activity).updateCartTotal();
									}
								}
							}
						}
					}));

					holder.numberPickerMinus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							final Product product = holder.getAdapterPosition() >= 0 ? productOrBingkisans.get(holder.getAdapterPosition()).getProduct() : null;
							if (product != null) {
								Integer currentQuantity = Integer.parseInt(holder.numberPickerText.getText().toString());
								Integer newQuantity = currentQuantity - step;

								// Going below zero is ignored. For example, text 3 with a step of
								// 5 gives -2, so nothing changes.
								if (newQuantity >= 0) {
									double qty = step;
									double totalPrice = qty * product.getPrice();

									String satuan = product.getSatuan();

									// The subtract call uses the Cart constructor without the
									// packet argument that the add path passes.
									AppUtils.getInstance().subtractFromCart(
											activity,
											new Cart(
													String.valueOf(product.getID()),
													product.getImage(),
													product.getName(),
													product.getPrice(),
													product.getMaxQty(),
													product.getMultiplyQty(),
													product.getResep(),
													qty,
													totalPrice,
													satuan
											)
									);

									holder.numberPickerText.setText(String.valueOf(newQuantity));
									((ProductListActivity) activity).updateCartTotal();
								}
							}
						}
					}));

					// An out-of-stock product hides the picker and shows either the request
					// button, when getRequest() is true, or the out-of-stock view.
					if (product.isOutOfStock()) {
						holder.numberPickerLayout.setVisibility(View.GONE);

						if (product.getRequest()) {
							holder.request.setVisibility(View.VISIBLE);
							holder.outStock.setVisibility(View.GONE);
						}else {
							holder.outStock.setVisibility(View.VISIBLE);
							holder.request.setVisibility(View.GONE);
						}
					}else {
						holder.numberPickerLayout.setVisibility(View.VISIBLE);
						holder.outStock.setVisibility(View.GONE);
						holder.request.setVisibility(View.GONE);
					}
				}else {
					LayoutUtils.getInstance().setVisibility(holder.numberPickerLayout, false);

					// A quantity of 2 with the unit "Box" shows "(2 Box)". A null quantity or unit
					// leaves subText as it was.
					if (product.getIsiBingkisanQty() != null && product.getIsiBingkisanQty() >= 0 && product.getSatuan() != null){
						holder.subText.setText("(" + product.getIsiBingkisanQty() + " " + product.getSatuan() + ")");
						LayoutUtils.getInstance().setVisibility(holder.subText, true);
					}
				}

				if (isWishlist) {
					holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The guards stop a click on a finishing activity or on a holder that
							// has already left the list.
							if (activity != null && !activity.isFinishing() && holder.getAdapterPosition() >= 0) {
								final ProductOrBingkisan productOrBingkisan = productOrBingkisans.get(holder.getAdapterPosition());

								final Product product = productOrBingkisan.getProduct();
								if (product != null) {
									// The item is removed from the list first, and
									// getAdapterPosition() on the next line still gives its old
									// index because no change has been notified yet.
									productOrBingkisans.remove(productOrBingkisan);
									notifyItemRemoved(holder.getAdapterPosition());

									// The second argument is true when this removal emptied the
									// list.
									if (activity instanceof ProductListActivity) {
										((ProductListActivity) activity).removeFromWishlist(
												product.getID(),
												productOrBingkisans.size() == 0
										);
									}
								}
							}
						}
					});

					LayoutUtils.getInstance().setVisibility(holder.buttonRemove, true);
				}
			}catch (Exception e) {
				// Only the message is logged, so a failure leaves no trace on screen.
				DebugUtils.getInstance().v("ProductRecyclerAdapter exception: " + e.getMessage());
			}
		}
	}

	private void showBingkisan(final ProductViewHolder holder, final Bingkisan bingkisan) {
		// Nothing is bound for a null bundle or inside the bundle detail host, and the holder
		// keeps its earlier contents.
		if (bingkisan != null && !isFromBingkisanActivity) {
			if (bingkisan.getImage() != null && !bingkisan.getImage().isEmpty() && !bingkisan.getImage().equals("null") && activity != null) {
				Glide.with(activity)
						.load(LinkUtil.getInstance().getImageBingkisanBaseUrl() + bingkisan.getImage())
						.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)
						.placeholder(R.drawable.product_placeholder)
						.error(R.drawable.noimage))
						.into(holder.imageView);
			}else {
				holder.imageView.setImageResource(R.drawable.noimage);
			}

			String priceText = AppUtils.getInstance().currencyFormat(bingkisan.getPrice());

			if (bingkisan.getSatuanBingkisan() != null) {
				priceText += " / " + bingkisan.getSatuanBingkisan().toLowerCase();
			}

			holder.mainText.setText(bingkisan.getName());
			holder.priceText.setText(priceText);

			holder.mainLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (holder.getAdapterPosition() >= 0 && productOrBingkisans.size() > holder.getAdapterPosition()) {
						final Bingkisan bingkisanTemp = productOrBingkisans.get(holder.getAdapterPosition()).getBingkisan();

						if (bingkisanTemp != null) {
							((ProductListActivity) activity).goToBingkisanDetail(bingkisanTemp);
						}
					}
				}
			});

			// A bundle always shows the promo label and the picker, and hides both the
			// out-of-stock view and the request button.
			LayoutUtils.getInstance().setVisibility(holder.promoBanner, true);
			holder.numberPickerLayout.setVisibility(View.VISIBLE);
			holder.outStock.setVisibility(View.GONE);
			holder.request.setVisibility(View.GONE);

			// This is the same height rule as for products, but it reads only the
			// ProductListActivity store. Since the picker was just made visible, its branch is the
			// one taken.
			holder.imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					holder.imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					int heightImage;

					if (((ProductListActivity) activity).isButtonHeightDeclared()) {
						heightImage = ((ProductListActivity) activity).getButtonLayoutHeight();
					}else {
						holder.imageView.getMeasuredWidth();
						heightImage = (holder.imageView.getMeasuredHeight() * 30) / 100;

						((ProductListActivity) activity).setButtonLayoutHeight(heightImage);
					}

					if (holder.numberPickerLayout.getVisibility() == View.VISIBLE) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.numberPickerLayout.getLayoutParams();
						params.height = heightImage;
						holder.numberPickerLayout.setLayoutParams(params);
					}else if (holder.outStock.getVisibility() == View.VISIBLE) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.outStock.getLayoutParams();
						params.height = heightImage;
						holder.outStock.setLayoutParams(params);
					}
				}
			});

			// The cart key is the bundle ID prefixed with "BING_". The quantity lookup, the add
			// and the subtract all build the same key, so they have to stay in step.
			holder.numberPickerText.setText(AppUtils.getInstance().standardNumberFormat(activity.getDbHelper().getProductQuantityInCart("BING_" + bingkisan.getID().toString())));

			holder.numberPickerPlus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (holder.getAdapterPosition() >= 0 && productOrBingkisans.size() > holder.getAdapterPosition()) {
						final Bingkisan bingkisanTemp = productOrBingkisans.get(holder.getAdapterPosition()).getBingkisan();

						if (bingkisanTemp != null) {
							Integer currentQuantity = Integer.parseInt(holder.numberPickerText.getText().toString());
							// A bundle always moves by 1, whatever its own settings.
							Integer newQuantity = currentQuantity + 1;

							Integer maxNumberPick = bingkisanTemp.getMaxQty();
							// A maximum of zero or less falls back to
							// AppUtils.MAXIMUM_BUY_BINGKISAN. The Cart still receives the raw
							// getMaxQty() value.
							if (maxNumberPick <= 0) {
								maxNumberPick = AppUtils.MAXIMUM_BUY_BINGKISAN;
							}

							if (newQuantity <= maxNumberPick) {
								// Each tap adds one unit with a total equal to the price. For
								// example, a price of 50000 gives qty 1.0 and a total of 50000.0.
								AppUtils.getInstance().addToCart(
										activity,
										new Cart(
												"BING_" + bingkisanTemp.getID().toString(),
												bingkisanTemp.getImage(),
												bingkisanTemp.getName(),
												bingkisanTemp.getPrice(),
												bingkisanTemp.getMaxQty(),
												AppUtils.STEP_BUY,
												false /* bingkisan bukan resep */,
												1.00,
												1.00 * bingkisanTemp.getPrice(),
												bingkisanTemp.getSatuanBingkisan()
										)
								);

								holder.numberPickerText.setText(String.valueOf(newQuantity));
							}
						}
					}
				}
			}));

			holder.numberPickerMinus.setOnTouchListener(new RepeatListener(400, 100, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (holder.getAdapterPosition() >= 0 && productOrBingkisans.size() > holder.getAdapterPosition()) {
						final Bingkisan bingkisanTemp = productOrBingkisans.get(holder.getAdapterPosition()).getBingkisan();

						if (bingkisanTemp != null) {
							Integer currentQuantity = Integer.parseInt(holder.numberPickerText.getText().toString());
							Integer newQuantity = currentQuantity - 1;

							// The floor is zero: from 0, a tap computes -1 and changes nothing.
							if (newQuantity >= 0) {
								AppUtils.getInstance().subtractFromCart(
										activity,
										new Cart(
												"BING_" + bingkisanTemp.getID().toString(),
												bingkisanTemp.getImage(),
												bingkisanTemp.getName(),
												bingkisanTemp.getPrice(),
												bingkisanTemp.getMaxQty(),
												AppUtils.STEP_BUY,
												false /* bingkisan bukan resep */,
												1.00,
												1.00 * bingkisanTemp.getPrice(),
												bingkisanTemp.getSatuanBingkisan()
										)
								);

								holder.numberPickerText.setText(String.valueOf(newQuantity));
							}
						}
					}
				}
			}));
		}
	}

	@Override
	public int getItemCount() {
		return productOrBingkisans.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Banners and tag rows get type 1 and the rest get type 0. Both types inflate the same
		// layout, but separate types keep their recycled holders apart.
		final ProductOrBingkisan item = productOrBingkisans.get(position);
		return item.isBanner || (item.getTags() != null && item.getTags().length > 0) ? 1 : 0;
	}

	/**
	 * Looks up every child view once per inflated row. The bind code null-checks priceTextOld
	 * before using it.
	 */
	public static class ProductViewHolder extends RecyclerView.ViewHolder {
		public View itemView;
		public View mainLayout;
		public ImageView imageView;
		public ImageView logoProductType;
		public View buttonRemove;
		public TextView mainText;
		public TextView subText;
		public TextView priceText;
		public TextView priceTextOld;
		public View numberPickerLayout;
		public Button numberPickerPlus;
		public Button numberPickerMinus;
		public TextView numberPickerText;
		public View outStock;
		public View promoBanner;
		public Button request;

		public LinearLayout bannerLayout;
		public ImageView bannerImage;
		public LinearLayout contentLayout;
		public CardView bannerImageLayout;
		public RecyclerView tagRecycler;

		public ProductViewHolder(View itemView) {
			super(itemView);

			// The constructor argument is stored in this field, which hides the base class field
			// of the same name; both refer to the same view.
			this.itemView = itemView;
			mainLayout = itemView.findViewById(R.id.product_list_recycler_link_detail);
			imageView = (ImageView) itemView.findViewById(R.id.product_list_recycler_card_image);
			logoProductType = (ImageView) itemView.findViewById(R.id.product_list_recycler_card_image_product_type);
			buttonRemove = itemView.findViewById(R.id.product_list_recycler_card_image_remove);
			mainText = (TextView) itemView.findViewById(R.id.product_list_recycler_card_maintext);
			subText = (TextView) itemView.findViewById(R.id.product_list_recycler_card_subtext);
			priceText = (TextView) itemView.findViewById(R.id.product_list_recycler_card_price);
			priceTextOld = (TextView) itemView.findViewById(R.id.product_list_recycler_card_price_old);
			numberPickerLayout = itemView.findViewById(R.id.product_list_recycler_card_numberpicker_layout);
			numberPickerPlus = (Button) itemView.findViewById(R.id.product_list_recycler_card_numberpicker_plus);
			numberPickerMinus = (Button) itemView.findViewById(R.id.product_list_recycler_card_numberpicker_minus);
			numberPickerText = (TextView) itemView.findViewById(R.id.product_list_recycler_card_numberpicker_text);
			outStock = itemView.findViewById(R.id.product_list_recycler_card_outstock);
			promoBanner = itemView.findViewById(R.id.product_list_recycler_card_promo_banner);
			request = (Button) itemView.findViewById(R.id.product_list_recycler_card_request);

			bannerLayout = (LinearLayout) itemView.findViewById(R.id.product_list_recycler_banner_layout);
			bannerImage = (ImageView) itemView.findViewById(R.id.product_list_recycler_banner_image);
			contentLayout = (LinearLayout) itemView.findViewById(R.id.product_list_recycler_content_layout);
			bannerImageLayout = (CardView) itemView.findViewById(R.id.product_list_recycler_banner_image_layout);
			tagRecycler = (RecyclerView) itemView.findViewById(R.id.product_list_recycler_tag);
		}
	}
}
