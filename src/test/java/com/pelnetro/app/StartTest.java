package com.pelnetro.app;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.pelnetro.app.activity.CardBusinessFragment;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.PersonalFragment;
import com.pelnetro.app.activity.ServiceCenterFragment;
import com.pelnetro.app.activity.SpecialFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends JobTest {

	@Test
	public void splashGivesWayToHomeTabAndFooterShowsEachTab() {
		MainActivity main = launch();
		assertTrue(shown(main) instanceof ServiceCenterFragment);
		assertEquals(16, ((GridView) main.findViewById(R.id.card_business_grid)).getAdapter().getCount());

		click(main, R.id.footer_btn_card_business);
		waitFor(() -> shown(main) instanceof CardBusinessFragment);
		click(main, R.id.footer_btn_special);
		waitFor(() -> shown(main) instanceof SpecialFragment);
		click(main, R.id.footer_btn_personal);
		waitFor(() -> shown(main) instanceof PersonalFragment);
		click(main, R.id.footer_btn_service);
		waitFor(() -> shown(main) instanceof ServiceCenterFragment);
	}

	private static Fragment shown(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.main_view_container);
	}
}
