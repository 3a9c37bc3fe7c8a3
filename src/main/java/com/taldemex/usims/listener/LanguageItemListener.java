/*
 * Callback that reports which Language item was clicked by the user.
 */
package com.taldemex.usims.listener;

import com.taldemex.usims.Object.Language;

public interface LanguageItemListener {
    void onItemClick(Language language);
}
