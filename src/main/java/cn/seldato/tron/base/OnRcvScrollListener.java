package cn.seldato.tron.base;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onBottom whenever a scroll leaves the last item of a linear or grid list in view.
 */
public class OnRcvScrollListener extends RecyclerView.OnScrollListener implements OnBottomListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager.getItemCount() > 0
                && layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            onBottom();
        }
    }

    @Override
    public void onBottom() {
    }
}
