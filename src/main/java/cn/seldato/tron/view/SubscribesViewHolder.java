/*
 * Holds the title text, cover image, wrapper layout and superscript text of one subscription row.
 * The constructor looks these views up once, so an adapter can bind data to them directly each
 * time the row is reused.
 */
package cn.seldato.tron.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.seldato.tron.R;

public class SubscribesViewHolder extends RecyclerView.ViewHolder {

    public TextView textView;
    public ImageView imageView;
    public LinearLayout layout;
    public TextView textSuperScript;

    /**
     * The row layout needs all four ids, since findViewById leaves a field null when its id is
     * missing.
     */
    public SubscribesViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.text_subscribe_title);
        imageView = (ImageView) itemView.findViewById(R.id.image_subscribe_cover);
        layout = (LinearLayout) itemView.findViewById(R.id.layout_subscribe_wrapper);
        textSuperScript = (TextView) itemView.findViewById(R.id.text_subscribe_superscript);
    }
}
