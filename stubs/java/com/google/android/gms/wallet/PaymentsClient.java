// Stand-in for Google Pay's PaymentsClient, which no registry serves here: a billing stand-in that takes no
// payment. The app only declares fields of this type and never makes one.
package com.google.android.gms.wallet;

public class PaymentsClient {

    private PaymentsClient() {
    }
}
