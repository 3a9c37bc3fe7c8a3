// Stand-in for Stripe's GooglePayPaymentMethodLauncher, which no registry serves here: a billing stand-in
// that takes no payment. The app declares a field of this type and never makes one; MainActivity's Google Pay code
// that calls present() and reads a Result is never called, so nothing can be paid through it.
package com.stripe.android.googlepaylauncher;

import com.stripe.android.model.PaymentMethod;

/**
 * present() opens nothing and never yields a Result, unlike Stripe's, which opens Google Pay.
 */
public class GooglePayPaymentMethodLauncher {

    private GooglePayPaymentMethodLauncher() {
    }

    /** Takes no payment. */
    public void present(String currencyCode, int amount) {
    }

    public abstract static class Result {

        private Result() {
        }

        public static final class Completed extends Result {
            private final PaymentMethod paymentMethod;

            public Completed(PaymentMethod paymentMethod) {
                this.paymentMethod = paymentMethod;
            }

            public PaymentMethod getPaymentMethod() {
                return paymentMethod;
            }
        }

        public static final class Canceled extends Result {
            public static final Canceled INSTANCE = new Canceled();

            private Canceled() {
            }
        }

        public static final class Failed extends Result {
            private final Throwable error;

            public Failed(Throwable error) {
                this.error = error;
            }

            public Throwable getError() {
                return error;
            }
        }
    }
}
