/*
 * Shows step-by-step payment instructions for a virtual-account method as styled, link-bearing
 * text in a generic dialog layout. onCreate reads the payment method extra. "VA BCA" and "VA
 * MANDIRI" each get a fixed text built with StringStyleBuilder, and any other value leaves the
 * layout's text unchanged. Only the negative button is shown; it and the back key both consult
 * "EXTRA_DIALOG_IS_CALL_HARD". When that check passes, back does nothing, and the close button
 * ends the whole process unless the update-notification check also passes.
 */
package com.dev.obat24.transaction.success.doku;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dev.obat24.R;
import com.dev.obat24.base.BaseDialog;
import com.dev.obat24.tools.StringStyleBuilder;

import io.fabric.sdk.android.Fabric;

public class SuccessVaLangkahPembayaranDialog
        extends BaseDialog {

    public static final String EXTRA_PAYMENT_METHOD = "EXTRA_PAYMENT_METHOD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requesting the no-title feature must happen before any content is set, so it comes ahead
        // of super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Starts Crashlytics through Fabric for this screen before the layout is built.
        Fabric.with(this, new Crashlytics());
        // A tap outside the window finishes the screen only when the hard-call check fails, as
        // with onBackPressed.
        setFinishOnTouchOutside(!getIntentExtra("EXTRA_DIALOG_IS_CALL_HARD", Boolean.class));
        setContentView(R.layout.base_dialog_full);


        // A missing method goes through onBackPressed, so the dialog closes only under the same
        // condition as the back key.
        if (!getIntentExtra(EXTRA_PAYMENT_METHOD, String.class)) {
            onBackPressed();
        } else {

            // Setup layout
            TextView textView = (TextView) findViewById(R.id.base_dialog_text);
            Button buttonPositive = (Button) findViewById(R.id.base_dialog_button_positive);
            Button buttonNegative = (Button) findViewById(R.id.base_dialog_button_negative);

            // Read after the check above has passed.
            String paymentMethod = getIntent().getStringExtra(EXTRA_PAYMENT_METHOD);

            // Matching is exact and case-sensitive, so values such as "va bca" show no steps.
            if (paymentMethod.equals("VA BCA")) {
                // SPANNABLE keeps the bold and link spans returned by get(), so the styled step
                // text is shown with its formatting.
                textView.setText(
                        new StringStyleBuilder()
                                .addBold("\nATM BCA:\n")
                                .addRegular(
                                        "1. Masukkan kartu BCA & PIN\n"
                                                + "2. Pilih menu transaksi lain > transfer > ke rekening BCA Virtual Account\n"
                                                + "3. Masukkan Nomor Rekening Virtual Account BCA\n"
                                                + "4. Pastikan detil pembayaran sudah sesuai seperti No VA, Nama, Perusahaan /Produk dan Total Tagihan\n"
                                                + "5. Masukkan Jumlah Transfer sesuai dengan Total Tagihan\n"
                                                + "6. Ikuti instruksi untuk menyelesaikan transaksi\n"
                                                + "7. Simpan struk transaksi sebagai bukti pembayaran\n")
                                .addBold("\nInternet Banking BCA\n")
                                .addRegular(
                                        "1. Login pada alamat Internet Banking BCA (")
                                .addLink("https://klikbca.com")
                                .addRegular(")\n" + "2. Pilih menu Pembayaran Tagihan > Pembayaran > BCA Virtual Account\n"
                                        + "3. Pada kolom kode bayar, masukkan Nomor Rekening Virtual Account BCA\n"
                                        + "4. Di halaman konfirmasi, pastikan detil pembayaran sudah sesuai seperti Nomor BCA Virtual Account, Nama Pelanggan dan Jumlah Pembayaran\n"
                                        +

                                        "5. Masukkan password dan m-Token\n"
                                        + "6. Cetak/simpan struk pembayaran BCA Virtual Account sebagai bukti pembayaran\n")
                                .addBold("\nm-BCA (BCA Mobile)\n")
                                .addRegular(
                                        "1. Lakukan log in pada aplikasi BCA Mobile\n"
                                                + "2. Pilih menu m-BCA, kemudian masukkan kode akses m-BCA\n"
                                                + "3. Pilih m-Transfer > BCA Virtual Account\n"
                                                + "4. Pilih dari Daftar Transfer, atau masukkan Nomor Rekening Virtual Account BCA\n"
                                                + "5. Masukkan jumlah yang ingin dibayarkan\n"
                                                + "6. Masukkan pin m-BCA\n"
                                                + "7. Pembayaran selesai. Simpan notifikasi yang muncul sebagai bukti pembayaran\n\n")
                                .get(),
                        TextView.BufferType.SPANNABLE);
            } else if (paymentMethod.equals("VA MANDIRI")) {
                // Mandiri steps for ATM, internet banking and the mobile app, laid out in the same
                // bold-heading and regular-body pattern as the BCA block.
                textView.setText(
                        new StringStyleBuilder()
                                .addBold("\nATM Mandiri:\n")
                                .addRegular(
                                        "1. Masukkan kartu ATM\u00a0Mandiri, lalu masukkan PIN ATM\n"
                                                + "2. Pilih menu 'Bayar/Beli'\n"
                                                + "3. Pilih 'Lainnya'\n"
                                                + "4. Pilih kembali 'Lainnya'\n"
                                                + "5. Pilih 'Ecommerce'\n"
                                                + "6. Masukkan 5 digit awal dari nomor\u00a0Mandiri\u00a0VA (Virtual Account) yang di dapat (contoh: 88899)\n"
                                                + "7. Masukkan keseluruhan nomor VA 88899263xxxxxxxx\n"
                                                + "8. Masukkan jumlah pembayaran\n"
                                                + "9. Nomor VA, Nama dan Jumlah pembayaran akan ditampilkan di layar\n"
                                                + "10. Tekan angka 1 dan pilih 'YA'\n"
                                                + "11. Konfirmasi pembayaran dan pilih 'YA'\n"
                                                + "12. Transaksi selesai. Mohon simpan bukti transaksi\n")
                                .addBold("\nInternet Banking Individu Bank\u00a0Mandiri:\n")
                                .addRegular("1. Akses ke\u00a0")
                                .addLink("https://ib.bankmandiri.co.id/retail/Login.do?action=form&lang=in_ID")
                                .addRegular(
                                        "\n"
                                                + "2. Masukkan User ID dan PIN, kemudian login\n"
                                                + "3. Pilih menu 'Pembayaran'\n"
                                                + "4. Pilih menu 'Multi Payment'\n"
                                                + "5. Pilih Billing Name 'DOKU VA Aggregator'\n"
                                                + "6. Masukkan VA No 88899263xxxxxxxx\n"
                                                + "7. Masukkan Nominal Transaksi\n"
                                                + "8. Klik tombol 'Continue'\n"
                                                + "9. Centang pada bagian Total Tagihan\n"
                                                + "10. Klik tombol 'Continue'\n"
                                                + "11. Input PIN\u00a0Mandiri\u00a0Apply 1 dari Token\n"
                                                + "12. Selesai dan Simpan Bukti Pembayaran\n")
                                .addBold("\nMandiri\u00a0Online Apps:\n")
                                .addRegular(
                                        "1. Install aplikasi\u00a0Mandiri\u00a0Online\n"
                                                + "2. Masukkan User ID dan PIN, kemudian login\n"
                                                + "3. Pilih Menu 'Pembayaran'\n"
                                                + "4. Klik 'Buat Pembayaran Baru'\n"
                                                + "5. Pilih 'Multipayment'\n"
                                                + "6. Pilih 'DOKU VA Aggregator' pada bagian penyedia jasa\n"
                                                + "7. Masukkan Nomor VA 88899263xxxxxxxx\n"
                                                + "8. Klik 'Go', kemudian masukkan nominal transaksi\n"
                                                + "9. Klik 'Konfirmasi'\n"
                                                + "10. Klik 'Lanjut'\n"
                                                + "11. Klik 'Konfirmasi'\n"
                                                + "12. Masukkan MPIN (PIN SMS Banking)\n"
                                                + "13. Selesai dan Simpan Bukti Pembayaran Anda\n\n")
                                .get(),
                        TextView.BufferType.SPANNABLE);
            }

            // Without this movement method, the link spans added by addLink would render but not
            // respond to taps.
            textView.setMovementMethod(new LinkMovementMethod());


            // The shared layout has two buttons; only the negative one is used here, labelled with
            // the close string.
            buttonPositive.setVisibility(View.GONE);
            buttonNegative.setVisibility(View.VISIBLE);
            buttonNegative.setText(getString(R.string.tutup));

            // Set listener
            buttonNegative.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls the private dismiss below rather than finish, so the hard-call
                            // rules also apply to the close button.
                            dismiss();
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        // When the hard-call check passes, the back key is ignored entirely.
        if (!getIntentExtra("EXTRA_DIALOG_IS_CALL_HARD", Boolean.class)) {
            super.onBackPressed();
        }
    }

    private void dismiss() {
        // Ends the whole process only when the hard-call check passes and the update-notification
        // check does not; every other combination just closes this screen.
        if (getIntentExtra("EXTRA_DIALOG_IS_CALL_HARD", Boolean.class)
                && !getIntentExtra("EXTRA_DIALOG_IS_UPDATE_NOTIFICATION", Boolean.class)) {

            // Exit the app
            System.exit(0);
        } else {
            // Normal path: only this dialog activity closes, returning to the screen below it.
            finish();
        }
    }
}
