/*
 * Creates the forget-me payload. Its fresh id and UTC timestamp come from one clock reading, so
 * they agree. The app key and ADID are read at build time and are null when never stored.
 */
package io.selvedex.sdk.i;

import io.selvedex.sdk.domain.model.GdprModel;
import io.selvedex.sdk.l.DataRegistry;
import io.selvedex.sdk.preference.PreferenceKey;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Builds the GDPR forget-me request for the stored app key and ADID.
 */
public class GdprModelBuilder {

    public DataRegistry dataRegistry;

    public GdprModelBuilder(DataRegistry dataRegistry) {
        this.dataRegistry = dataRegistry;
    }

    public GdprModel build() {
        long now = System.currentTimeMillis();
        return new GdprModel(CommonUtils.randomUUIDWithCurrentTime(now),
                CommonUtils.getCurrentUTCInDBFormat(now),
                dataRegistry.getString(PreferenceKey.STRING_APPKEY, null),
                dataRegistry.getString(PreferenceKey.STRING_ADID, null));
    }
}
