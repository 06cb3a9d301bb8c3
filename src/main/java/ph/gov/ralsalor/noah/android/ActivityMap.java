package ph.gov.ralsalor.noah.android;

import com.slidingmenu.lib.app.SlidingActivity;

public class ActivityMap extends SlidingActivity {
}
