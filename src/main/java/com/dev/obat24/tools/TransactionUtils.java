/*
 * Lazily created singleton that maps payment and shipping method codes to logos, and shipping
 * codes to short keys or display labels. Known codes get drawables bundled in the app. Unknown
 * payment codes and unknown ShippingMethod codes load a remote logo with Glide from the
 * payment/shipping base URL plus the method's logo path, caching it on disk.
 * ShippingRetrievalMethod uses its own code set and falls back to the pickup drawable.
 * getAllShipping returns the four standard codes that the converters recognise.
 */
package com.dev.obat24.tools;

import android.app.Activity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.dev.obat24.R;
import com.dev.obat24.transaction.PaymentMethod;
import com.dev.obat24.transaction.ShippingMethod;
import com.dev.obat24.transaction.ShippingRetrievalMethod;

public class TransactionUtils {
	private static TransactionUtils transactionUtils;

	public void getPaymentImage(PaymentMethod paymentMethod, Activity areaActivity, ImageView imageMethod) {
		// Passes the method code and its logo path, so unknown codes can still show the remote
		// logo.
		getPaymentImage(paymentMethod.getMetode(), paymentMethod.getUrlLogo(), areaActivity, imageMethod);
	}
	public void getPaymentImage(String paymentMethod, Activity areaActivity, ImageView imageMethod) {
		// With no URL, an unknown code loads nothing and the view keeps whatever image it already
		// had.
		getPaymentImage(paymentMethod, null, areaActivity, imageMethod);
	}

	public void getPaymentImage(String paymentMethod, String url, Activity areaActivity, ImageView imageMethod) {
		// Switching on a String requires paymentMethod to be non-null; Java throws
		// NullPointerException otherwise.
		switch (paymentMethod) {
			case "COD":
				imageMethod.setImageResource(R.drawable.payment_cod);
				break;
			case "BANK TRANSFER":
				imageMethod.setImageResource(R.drawable.payment_bank_transfer);
				break;
			case "SGO":
				imageMethod.setImageResource(R.drawable.payment_sgo);
				break;
			case "KARTU KREDIT":
				imageMethod.setImageResource(R.drawable.payment_credit_card);
				break;
			case "ATM BERSAMA":
				imageMethod.setImageResource(R.drawable.payment_atm_bersama);
				break;
			case "BNI DEBIT ONLINE":
				imageMethod.setImageResource(R.drawable.payment_bdo_panjang);
				break;
			case "DANAMON":
				imageMethod.setImageResource(R.drawable.payment_danamon);
				break;
			case "BEBASBAYAR":
				imageMethod.setImageResource(R.drawable.payment_bebasbayar);
				break;
			case "DOKU":
				imageMethod.setImageResource(R.drawable.payment_doku_wallet);
				break;
			case "MSAKU":
				imageMethod.setImageResource(R.drawable.payment_msaku);
				break;
			case "FASPAY_BRI":
				imageMethod.setImageResource(R.drawable.payment_faspay_bri);
				break;
			case "MANDIRI CLICKPAY":
				imageMethod.setImageResource(R.drawable.payment_mandiri_clickpay);
				break;
			case "CIMB CLICK":
				imageMethod.setImageResource(R.drawable.payment_cimb);
				break;
			case "VA BCA":
				imageMethod.setImageResource(R.drawable.payment_va_bca);
				break;
			case "VA MANDIRI":
				imageMethod.setImageResource(R.drawable.payment_va_mandiri);
				break;
			case "K24KLIK POINT":
				imageMethod.setImageResource(R.drawable.payment_k24klikpoint);
				break;
			case "GOPAY":
				imageMethod.setImageResource(R.drawable.payment_gopay);
				break;
			case "DANA":
				imageMethod.setImageResource(R.drawable.payment_dana);
				break;
			default:
				// Only reached for codes not listed above; the relative logo path is appended to
				// the base URL from LinkUtil before Glide loads it.
				if (url != null) {
					String imageUrl = LinkUtil.getInstance().getImagePaymentShippingBaseUrl() + url;
					if(!imageUrl.isEmpty() && !imageUrl.equals("null")) {
						Glide.with(areaActivity).load(imageUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(imageMethod);
					}
				}
				break;
		}
	}

	public void getShippingImage(ShippingMethod shippingMethod, Activity areaActivity, ImageView shippingMethodImage) {
		// The four standard codes use selector drawables, whose picture can change with the view's
		// state.
		switch (shippingMethod.getMetode()) {
			case "UNDER ONE HOUR":
				shippingMethodImage.setImageResource(R.drawable.shipping_ohd_image_selector);
				break;
			case "LANGSUNG":
				shippingMethodImage.setImageResource(R.drawable.shipping_odd_image_selector);
				break;
			case "PAKET":
				shippingMethodImage.setImageResource(R.drawable.shipping_paket_image_selector);
				break;
			case "AMBIL DI APOTEK":
				shippingMethodImage.setImageResource(R.drawable.shipping_ambil_di_apotek_image_selector);
				break;
			default:
				// The URL is built before the null check, and Java turns a null logo path into the
				// text "null", so the getUrlLogo() != null test below is what prevents loading
				// that address.
				String imageUrl = LinkUtil.getInstance().getImagePaymentShippingBaseUrl() + shippingMethod.getUrlLogo();
				if(shippingMethod.getUrlLogo() != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
					Glide.with(areaActivity).load(imageUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL)).into(shippingMethodImage);
				}
				break;
		}
	}

	/**
	 * Unlike the ShippingMethod overload, this one knows "PAKET REGULER" and "PAKET EKSPRES" and
	 * never loads a remote logo. Every unmatched code, including "AMBIL DI APOTEK", shows the
	 * pickup drawable.
	 */
	public void getShippingImage(ShippingRetrievalMethod shippingMethod, Activity areaActivity, ImageView shippingMethodImage) {
		switch (shippingMethod.getMetode()) {
			case "UNDER ONE HOUR":
				shippingMethodImage.setImageResource(R.drawable.shipping_ohd);
				break;
			case "LANGSUNG":
				shippingMethodImage.setImageResource(R.drawable.shipping_odd);
				break;
			case "PAKET REGULER":
				shippingMethodImage.setImageResource(R.drawable.shipping_paket_reguler);
				break;
			case "PAKET EKSPRES":
				shippingMethodImage.setImageResource(R.drawable.shipping_paket_ekspress);
				break;
			default:
				shippingMethodImage.setImageResource(R.drawable.shipping_ambil_di_apotek);
				break;
		}
	}

	public String[] getAllShipping() {
		// The same four codes, in the same order, that both converter methods and the selector
		// branch of getShippingImage handle.
		return new String[]{"UNDER ONE HOUR", "LANGSUNG", "PAKET", "AMBIL DI APOTEK"};
	}

	public String convertShippingTextStandardToLower(String text) {
		// Turns a standard code into a lowercase short key, for example "LANGSUNG" becomes "odd".
		// Any other text, such as "PAKET REGULER", is returned unchanged.
		switch (text) {
			case "UNDER ONE HOUR":
				text = "ohd";
				break;
			case "LANGSUNG":
				text = "odd";
				break;
			case "PAKET":
				text = "paket";
				break;
			case "AMBIL DI APOTEK":
				text = "ambil";
				break;
		}
		return text;
	}

	public String convertShippingTextStandardToDisplay(String text) {
		// Only the first two codes are renamed. "PAKET", "AMBIL DI APOTEK" and any unknown text
		// come back as they were.
		switch (text) {
			case "UNDER ONE HOUR":
				text = "ONE HOUR DELIVERY";
				break;
			case "LANGSUNG":
				text = "ONE DAY DELIVERY";
				break;
			case "PAKET":
				text = "PAKET";
				break;
			case "AMBIL DI APOTEK":
				text = "AMBIL DI APOTEK";
				break;
		}
		return text;
	}

	public static TransactionUtils getInstance() {
		// Created on the first call and reused afterwards, since the class keeps no other state.
		if(transactionUtils == null) {
			transactionUtils = new TransactionUtils();
		}
		return transactionUtils;
	}
}
