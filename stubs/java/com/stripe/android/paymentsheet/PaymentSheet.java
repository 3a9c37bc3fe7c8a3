// Stand-in for Stripe's PaymentSheet, which no registry serves here: a billing stand-in that answers Canceled unless a test sets the next result.
package com.stripe.android.paymentsheet;

import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;

public class PaymentSheet {

    // Only a test's own call to setNextResult changes this; it is used once, then back to Canceled.
    private static PaymentSheetResult nextResult = PaymentSheetResult.Canceled.INSTANCE;

    private final PaymentSheetResultCallback callback;

    /**
     * The activity is ignored, so this stub may be built at any time, unlike Stripe's, which
     * registers for an activity result.
     */
    public PaymentSheet(ComponentActivity activity, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    public PaymentSheet(Fragment fragment, PaymentSheetResultCallback callback) {
        this.callback = callback;
    }

    /** Test hook: the result of the next presented sheet only (null means Canceled). */
    public static void setNextResult(PaymentSheetResult result) {
        nextResult = result == null ? PaymentSheetResult.Canceled.INSTANCE : result;
    }

    /** Takes no payment: the result (Canceled unless a test set another) comes later on the main looper. */
    public void presentWithPaymentIntent(String paymentIntentClientSecret, Configuration configuration) {
        final PaymentSheetResult result = nextResult;
        nextResult = PaymentSheetResult.Canceled.INSTANCE;
        new Handler(Looper.getMainLooper()).post(() -> callback.onPaymentSheetResult(result));
    }

    public static class Configuration {
        private final String merchantDisplayName;
        private CustomerConfiguration customer;
        private GooglePayConfiguration googlePay;
        private boolean allowsDelayedPaymentMethods;

        public Configuration(String merchantDisplayName) {
            this.merchantDisplayName = merchantDisplayName;
        }

        public static class Builder {
            private final Configuration configuration;

            public Builder(String merchantDisplayName) {
                configuration = new Configuration(merchantDisplayName);
            }

            public Builder customer(CustomerConfiguration customer) {
                configuration.customer = customer;
                return this;
            }

            public Builder googlePay(GooglePayConfiguration googlePay) {
                configuration.googlePay = googlePay;
                return this;
            }

            public Builder allowsDelayedPaymentMethods(boolean allowsDelayedPaymentMethods) {
                configuration.allowsDelayedPaymentMethods = allowsDelayedPaymentMethods;
                return this;
            }

            public Configuration build() {
                return configuration;
            }
        }
    }

    public static class CustomerConfiguration {
        private final String id;
        private final String ephemeralKeySecret;

        public CustomerConfiguration(String id, String ephemeralKeySecret) {
            this.id = id;
            this.ephemeralKeySecret = ephemeralKeySecret;
        }
    }

    public static class GooglePayConfiguration {
        private final Environment environment;
        private final String countryCode;
        private final String currencyCode;

        public GooglePayConfiguration(Environment environment, String countryCode, String currencyCode) {
            this.environment = environment;
            this.countryCode = countryCode;
            this.currencyCode = currencyCode;
        }

        public enum Environment {
            Production
        }
    }
}
