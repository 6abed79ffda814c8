/*
 * Shows a product's subject, price and body taken from the launching intent's extras. Both payment
 * handlers pass the order, subject, body and price to Alipay.pay, using this activity.
 */
package com.evmelin.android.edu.tjhxdlxx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evmelin.android.edu.tjhxdlxx.util.Alipay;

public class PaymentActivity extends Activity {
    /**
     * Empty defaults remain when the intent lacks extras or a key.
     */
    private String      body        = "";
    private String      subject     = "";
    private String      order       = "";
    private String      price       = "";

    private TextView    subjectTextView;
    private TextView    priceTextView;
    private TextView    bodyTextView;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment);

        Intent intent = getIntent();
        Bundle extras = (intent == null) ? null : intent.getExtras();
        // Views are filled only when extras exist. Otherwise the layout's own text stays and the
        // fields stay empty.
        if(extras != null)
        {
            body    = extras.getString("PAYMENT_BODY", body);
            order   = extras.getString("PAYMENT_ORDER", order);
            price   = extras.getString("PAYMENT_PRICE", price);
            subject = extras.getString("PAYMENT_SUBJECT", subject);

            subjectTextView = this.findViewById(R.id.product_subject);
            priceTextView = this.findViewById(R.id.product_price);
            bodyTextView = this.findViewById(R.id.product_body);

            subjectTextView.setText(subject);
            priceTextView.setText(price);
            bodyTextView.setText(body);
        }
    }

    /**
     * Has the (View) signature that a layout's android:onClick handler needs. It sends whatever
     * onCreate read, even empty strings.
     */
    public void alipay(View v) {
        Alipay alipay = new Alipay(this);
        alipay.pay(order, subject, body, price);
    }

    /**
     * Makes the same Alipay call as alipay, with the same values.
     */
    public void wxpay(View v) {
        Alipay alipay = new Alipay(this);
        alipay.pay(order, subject, body, price);
    }
}
