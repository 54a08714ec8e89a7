/*
 * Reuses the repair posting screen with its own layout and action code; on success it calls its
 * own static listener, which the setAddFinsh here sets, not the one that
 * AddRepairPhoneActivity.setAddFinsh sets.
 */
package com.velvovex.activity;

import com.velvovex.bluetoothkey.R;
import com.velvovex.util.Action;

/**
 * 邻里论坛发帖: the new repair screen, posting to the forum.
 */
public class AddNeighborHelpActivity extends AddRepairPhoneActivity {

	public interface AddFinsh {
		void fnish();
	}

	private static AddFinsh addFinsh;

	public static void setAddFinsh(AddFinsh finsh) {
		addFinsh = finsh;
	}

	@Override
	protected int layout() {
		return R.layout.addneighbor;
	}

	@Override
	protected int action() {
		return Action.ADDNEIGHBOR;
	}

	@Override
	protected void added() {
		if (addFinsh != null) {
			addFinsh.fnish();
		}
	}
}
