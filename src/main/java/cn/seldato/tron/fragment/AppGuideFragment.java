/*
 * Shows one page of an image guide. newInstance stores the page number both in a field and in the
 * arguments, and onCreateView reads it back and draws that page's image, aligned to the end, over
 * a fixed blue background.
 */
package cn.seldato.tron.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.seldato.tron.R;

public class AppGuideFragment extends Fragment {

  private int mGuideNo = 0;

  private int[] background_images = {
          R.mipmap.guide_s1,
          R.mipmap.guide_s2,
          R.mipmap.guide_s3,
          R.mipmap.guide_s4,
  };

  public static AppGuideFragment newInstance(int guideNumber) {
    AppGuideFragment fragment = new AppGuideFragment();
    fragment.mGuideNo = guideNumber;
    // Kept in the arguments too, which a fragment recreated by the system gets back.
    Bundle args = new Bundle();
    args.putInt("guideNo", guideNumber);
    fragment.setArguments(args);

    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The field's value is the fallback when the arguments lack the key.
    mGuideNo = getArguments().getInt("guideNo", mGuideNo);
    View rootView = inflater.inflate(R.layout.fragment_app_guide, container, false);
    ImageView imageView = (ImageView) rootView.findViewById(R.id.image_guide);
    imageView.setBackgroundColor(Color.rgb(62, 108, 171));
    imageView.setScaleType(ImageView.ScaleType.FIT_END);
    // Pages 0 to 3 pick the matching image; page 4 shows only the background colour, and any other
    // number would fall outside the four-entry array.
    if (mGuideNo != 4) {
      imageView.setImageResource(background_images[mGuideNo]);
    }
    return rootView;
  }
}
