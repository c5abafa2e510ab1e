package jp.ellavik.pgmxplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class FileInfoDialogFragment extends DialogFragment {

	private static final String TAG = FileInfoDialogFragment.class.toString();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.fileinfo_header);
		View view = LayoutInflater.from(activity).inflate(R.layout.fileinfo, null);
		Bundle bundle = getArguments();
		if(bundle != null) {
			String path = bundle.getString("path");
			TextView t = (TextView) view.findViewById(R.id.pathText);
			t.setText(path);
			pgmxNavigator current_navigator = new pgmxNavigator();
			try {
				current_navigator.setDataSource(path);
				if (current_navigator.isValid()) {
					t = (TextView) view.findViewById(R.id.titleText);
					t.setText(current_navigator.GetTagTitle());
					t = (TextView) view.findViewById(R.id.subtitleText);
					t.setText(current_navigator.GetTagSubTitle());
					t = (TextView) view.findViewById(R.id.artistText);
					t.setText(current_navigator.GetTagArtist());
					t = (TextView) view.findViewById(R.id.copyrightText);
					t.setText(current_navigator.GetTagCopyright());
					t = (TextView) view.findViewById(R.id.descriptionText);
					t.setText(current_navigator.GetTagDescription());
					t = (TextView) view.findViewById(R.id.commentText);
					t.setText(current_navigator.GetTagComment());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				current_navigator.release();
			}
		}
		builder.setView(view);
		builder.setNegativeButton(R.string.fileinfo_close, null);
		Dialog dialog = builder.create();
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		// getDialog is null when the fragment is not shown as a dialog. super.onStart shows the
		// dialog, so setting the width again afterwards applies to the window once it is on
		// screen.
		if (getDialog() == null) {
			return;
		}
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
