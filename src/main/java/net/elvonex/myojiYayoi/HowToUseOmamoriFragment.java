/*
 * Builds a padded TextView about the family-crest charm, naming the surname from the myojiKanji
 * argument or, when that is missing or empty, from the saved myoji preference.
 */
package net.elvonex.myojiYayoi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * 家紋お守りの説明
 */
public class HowToUseOmamoriFragment extends Fragment {

	public HowToUseOmamoriFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String myojiKanji = getArguments() != null ? getArguments().getString("myojiKanji", "") : "";
		if (myojiKanji.length() == 0) {
			// 名字の指定がない画面(チャージ、アイテム等)から開かれたときはプレイヤーの名字
			myojiKanji = getActivity().getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE).getString("myoji", "");
		}

		// When both sources are empty, the text is built around an empty name.
		TextView textView = new TextView(getActivity());
		// This is 16 dp in pixels; for example, density 3.0 gives 48 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(myojiKanji + "家の家紋お守り\n\n"
				+ "家紋をあしらったお守りです。" + myojiKanji + "家のご先祖様が、村と家族を見守ってくれます。");
		return textView;
	}
}
