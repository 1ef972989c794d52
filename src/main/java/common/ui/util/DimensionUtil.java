package common.ui.util;

import com.galravex.lib.util.deviceutils.GMSizeUtils;

/**
 * GMSizeUtils under the name the cloud-phone views import.
 */
public class DimensionUtil extends GMSizeUtils {
}
