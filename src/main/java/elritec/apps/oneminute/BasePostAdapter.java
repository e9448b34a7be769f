package elritec.apps.oneminute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import elritec.apps.oneminute.api.HomeFeedItem;

/**
 * List adapter of posts: each row shows the post's photo, location and like count.
 */
public abstract class BasePostAdapter extends BaseAdapter {
    private final Context mContext;
    protected final List<HomeFeedItem> posts = new ArrayList<>();

    public BasePostAdapter(Context context) {
        mContext = context;
    }

    /**
     * Appends the posts that are not listed yet: a saved post may be inserted at the top before
     * the page that holds it arrives.
     */
    public void addPosts(Collection<HomeFeedItem> newPosts) {
        for (HomeFeedItem post : newPosts) {
            if (!isListed(post.id)) {
                posts.add(post);
            }
        }
    }

    /**
     * Returns false, with nothing changed, when a post with the same id is listed already.
     */
    public boolean insertPostToTop(HomeFeedItem item) {
        if (isListed(item.id)) {
            return false;
        }
        posts.add(0, item);
        return true;
    }

    private boolean isListed(String id) {
        for (HomeFeedItem post : posts) {
            if (post.id.equals(id)) {
                return true;
            }
        }
        return false;
    }

    public void removePostById(String id) {
        for (Iterator<HomeFeedItem> it = posts.iterator(); it.hasNext(); ) {
            if (it.next().id.equals(id)) {
                it.remove();
            }
        }
    }

    public void clear() {
        posts.clear();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public HomeFeedItem getItem(int position) {
        return posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected abstract int getViewResource();

    /**
     * Called once for each new row, before it shows its first post.
     */
    protected void initView(View view, int position) {
        ThreeMinApplication.setNextFont(mContext, (TextView) view.findViewById(R.id.location));
        ThreeMinApplication.setNextFont(mContext, (TextView) view.findViewById(R.id.like_count));
    }

    /**
     * Called when a row is reused for the post at position.
     */
    protected abstract void resetView(View view, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(getViewResource(), parent, false);
            initView(view, position);
        } else {
            resetView(view, position);
        }
        HomeFeedItem post = getItem(position);
        Picasso.with(mContext).load(post.url).into((ImageView) view.findViewById(R.id.photo));
        ((TextView) view.findViewById(R.id.location)).setText(post.location);
        ((TextView) view.findViewById(R.id.like_count)).setText(Integer.toString(post.totalLikes));
        return view;
    }
}
