package evremex.Android.Inspections;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pages of the photos of one detail (hMy_hSingle_n.jpg files given by path), one image a page.
 * A tap opens the photo in FullScreenImage; the tab holding the pager gets its result
 * (30 when the photo was deleted).
 */
public class ImageAdapter extends FragmentStatePagerAdapter {

	private static final int FULL_SCREEN_IMAGE = 1;
	private final List<String> mImages;
	private final int hMy;
	private final int hSingle;

	public ImageAdapter(FragmentManager fm, List<String> images, int hMy, int hSingle) {
		super(fm);
		mImages = images;
		this.hMy = hMy;
		this.hSingle = hSingle;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString("imageName", mImages.get(position));
		args.putInt("hInspection", hMy);
		args.putInt("hSingle", hSingle);
		ImageFragment fragment = new ImageFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static class ImageFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Bundle args = getArguments();
			String path = args.getString("imageName");

			// Decoded at about the page size, so ten camera photos fit in memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = Common.calculateInSampleSize(options, 480, 480);
			options.inJustDecodeBounds = false;

			ImageView image = new ImageView(getActivity());
			image.setImageBitmap(BitmapFactory.decodeFile(path, options));
			image.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), FullScreenImage.class);
					intent.putExtras(args);
					intent.putExtra("imgSource", "tabscreen");
					intent.putExtra("imagePrefix", Global.picturePath + args.getInt("hInspection") + "_" + args.getInt("hSingle") + "_");
					getParentFragment().startActivityForResult(intent, FULL_SCREEN_IMAGE);
				}
			});
			return image;
		}
	}
}
