/*
 * Shows the saved avatar, nickname and address, and opens the editing screens from the labels. It
 * registers itself as the static callback of the name, address and village screens, so their
 * results land on its labels at once; onResume then reloads everything from GetUser and GetPhone
 * and calls the OpenDoors listener. A picked avatar is saved to a file and uploaded with the
 * user's phone.
 */
package com.velvovex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvovex.activity.AboutusActivity;
import com.velvovex.activity.AdminPhoneActivity;
import com.velvovex.activity.SelectAddrActivity;
import com.velvovex.activity.SelectVillageActivity;
import com.velvovex.activity.UpdateNameActivity;
import com.velvovex.bluetoothkey.R;
import com.velvovex.net.ImageLoaderUtil;
import com.velvovex.net.Xutilnet;
import com.velvovex.util.Action;
import com.velvovex.util.GetPhone;
import com.velvovex.util.GetUser;
import com.velvovex.util.RoundRectImageView;
import com.velvovex.util.SDCardUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 我的: avatar, nickname and address, and the way to the pickers, the property phone and about.
 */
public class MeFragment extends Fragment implements UpdateNameActivity.UpdateSuccess,
		SelectAddrActivity.Select, SelectVillageActivity.MeSelectVillage {
	/**
	 * Request code for the avatar pick, checked in onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;

	public interface OpenDoors {
		void openDoor();
	}

	/**
	 * Static, so the last listener set gets every call; null means nothing is called.
	 */
	private static OpenDoors openDoors;

	public static void setOpenDoor(OpenDoors doors) {
		openDoors = doors;
	}

	private View view;
	private RoundRectImageView iv_user_img;
	private TextView tv_name, tv_please_village;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is kept after the first call, so later calls return it as is and the listeners
		// and registrations run once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.me_fragment, container, false);
			iv_user_img = (RoundRectImageView) view.findViewById(R.id.iv_user_img);
			tv_name = (TextView) view.findViewById(R.id.tv_name);
			tv_please_village = (TextView) view.findViewById(R.id.tv_please_village);
			UpdateNameActivity.setUpdateSuccess(this);
			SelectAddrActivity.setSelect(this);
			SelectVillageActivity.setMeSelectVillage("2", this);
			iv_user_img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
				}
			});
			open(R.id.tv_name, UpdateNameActivity.class);
			open(R.id.ll_please_village, SelectVillageActivity.class);
			open(R.id.ll_me_all, SelectAddrActivity.class);
			open(R.id.tv_phone, AdminPhoneActivity.class);
			open(R.id.ll_about_us, AboutusActivity.class);
		}
		return view;
	}

	/**
	 * Each bound view opens its screen with no extras.
	 */
	private void open(int id, final Class<?> screen) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), screen));
			}
		});
	}

	/** Back from a picker: shows the saved user again and lets MainActivity reload the door. */
	@Override
	public void onResume() {
		super.onResume();
		GetUser user = new GetUser();
		// Read again on every resume, so values saved while another screen was open show up here.
		ImageLoaderUtil.circleImageLoader(iv_user_img, user.getImg(getActivity()));
		tv_name.setText(new GetPhone().getName(getActivity()));
		// A user with no address yet (just registered) sees nothing here.
		String village = user.getVillage(getActivity());
		if (village != null) {
			// A null building or unit is added as the text "null"; with village "A", building "3"
			// and unit "2" the label reads "A32".
			tv_please_village.setText(village + user.getBuilding(getActivity()) + user.getUnit(getActivity()));
		}
		if (openDoors != null) {
			openDoors.openDoor();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or one without a URI uploads nothing.
		if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			File file = new SDCardUtil(getActivity()).save(data.getData());
			if (file != null) {
				try {
					JSONObject obj = new JSONObject();
					obj.put("phone", new GetPhone().getPhone(getActivity()));
					// The avatar view is not changed here; it shows what GetUser returns on the
					// next resume.
					Xutilnet.requestXutil(Action.USERIMG, file, getActivity(), obj);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void success(String name) {
		tv_name.setText(name);
	}

	@Override
	public void select(String city, String area, String village, String building, String unit) {
		// City and area are not shown; the three parts join with no separator.
		tv_please_village.setText(village + building + unit);
	}

	@Override
	public void meSelect(String villageName) {
		tv_please_village.setText(villageName);
	}
}
