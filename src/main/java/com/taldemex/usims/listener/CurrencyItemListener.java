/*
 * Callback that reports which Currency item was clicked by the user.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.Currency;

public interface CurrencyItemListener {
    void onItemClick(Currency currency);
}
