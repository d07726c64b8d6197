/*
 * Launches the app and checks its main screen: the splash gives way to the service-center tab with
 * 16 card-business tiles. Then each footer button in turn shows its fragment and marks itself. The
 * four id arrays are parallel, indexed by tab in footer order, and marked walks them to check that
 * only the shown tab has its on icon and title colour.
 */
package com.pelnetro.app;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnetro.app.activity.CardBusinessFragment;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.PersonalFragment;
import com.pelnetro.app.activity.ServiceCenterFragment;
import com.pelnetro.app.activity.SpecialFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends JobTest {

	/**
	 * Parallel arrays indexed by tab number 0 to 3; tab passes the same index, so their order must
	 * match the footer's.
	 */
	private static final int[] ICONS = { R.id.footer_btn_service_icon, R.id.footer_btn_card_business_icon,
			R.id.footer_btn_special_icon, R.id.footer_btn_personal_icon };
	private static final int[] TITLES = { R.id.footer_btn_title_service, R.id.footer_btn_title_card_business,
			R.id.footer_btn_title_special, R.id.footer_btn_title_personal };
	private static final int[] ON = { R.drawable.footer_btn_index_on, R.drawable.footer_btn_card_on,
			R.drawable.footer_btn_special_on, R.drawable.footer_btn_personal_on };
	private static final int[] OFF = { R.drawable.footer_btn_index, R.drawable.footer_btn_card,
			R.drawable.footer_btn_special, R.drawable.footer_btn_personal };

	@Test
	public void splashGivesWayToHomeTabAndFooterShowsEachTab() {
		MainActivity main = launch();
		assertTrue(shown(main) instanceof ServiceCenterFragment);
		marked(main, 0);
		assertEquals(16, ((GridView) main.findViewById(R.id.card_business_grid)).getAdapter().getCount());

		tab(main, R.id.footer_btn_card_business, CardBusinessFragment.class, 1);
		tab(main, R.id.footer_btn_special, SpecialFragment.class, 2);
		tab(main, R.id.footer_btn_personal, PersonalFragment.class, 3);
		// Ends back on the service tab, so marking is seen cleared as well as set.
		tab(main, R.id.footer_btn_service, ServiceCenterFragment.class, 0);
	}

	/** Clicks a footer button: its fragment is shown and the button marked. */
	private static void tab(MainActivity main, int button, Class<? extends Fragment> fragment, int tab) {
		click(main, button);
		// The fragment swap is awaited because it may be committed after the click returns.
		waitFor(() -> fragment.isInstance(shown(main)));
		marked(main, tab);
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_view_container);
	}

	/** Only the footer button of the tab shown has its "on" icon and title colour. */
	private static void marked(MainActivity main, int tab) {
		for (int i = 0; i < ICONS.length; i++) {
			ImageView icon = (ImageView) main.findViewById(ICONS[i]);
			// getCreatedFromResId gives the drawable resource the icon was loaded from, so the
			// check sees which icon was set.
			assertEquals(i == tab ? ON[i] : OFF[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(main.getResources().getColor(i == tab ? R.color.footer_btn_title_on : R.color.footer_btn_title),
					((TextView) main.findViewById(TITLES[i])).getCurrentTextColor());
		}
	}
}
