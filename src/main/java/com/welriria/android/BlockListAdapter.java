/*
 * Binds each blocked friend in BlockListActivity.mBlockList to a row with name, status, photo and
 * an unblock button. The button's tag carries the friend's uid. A click sends that uid to
 * PlayPass.blockFriend with false, and on success the owning screen reloads its list through
 * initBlockList.
 */
package com.welriria.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welriria.models.FriendUser;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

class BlockListAdapter extends RecyclerView.Adapter<BlockListAdapter.BlockListViewHolder>
{

    Context mContext;

    /**
     * Screen whose initBlockList is called to reload the rows after an unblock.
     */
    BlockListActivity mMainObj;


    public BlockListAdapter(Context context, BlockListActivity mainActivity)
    {
        this.mContext = context;
        this.mMainObj = mainActivity;
    }

    public static class BlockListViewHolder extends RecyclerView.ViewHolder
    {
        TextView friendName, friendStatus;
        ImageView friendImage;
        LinearLayout row;
        Button unblockBtn;

        public BlockListViewHolder(View itemLayoutView)
        {
            super(itemLayoutView);
            friendName = (TextView) itemLayoutView.findViewById(R.id.friendName);
            friendStatus = (TextView) itemLayoutView.findViewById(R.id.friendStatus);
            friendImage = (ImageView) itemLayoutView.findViewById(R.id.friendImage);
            row = (LinearLayout) itemLayoutView.findViewById(R.id.row1);
            unblockBtn = (Button) itemLayoutView.findViewById(R.id.unblockButton);
        }
    }

    @Override
    public BlockListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.block_list_row, parent, false);
        return new BlockListViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(BlockListViewHolder holder, int position) {
        // Rows are read from the static list at bind time, so once a reload replaces that list,
        // later binds show the new data.
        holder.friendName.setText(BlockListActivity.mBlockList.get(position).getProfile().getName());
        holder.friendStatus.setText(BlockListActivity.mBlockList.get(position).getStatus());

        if(BlockListActivity.mBlockList.get(position).getPhotoURL()!=null)
        {
            // Starts a download only when a photo URL exists; a row without one shows the default
            // image, also when recycled.
            new DownloadImageTask(holder.friendImage).execute(BlockListActivity.mBlockList.get(position).getPhotoURL());
        }
        else
        {
            holder.friendImage.setImageResource(R.drawable.as_icon);
        }

        // The uid is stored on the button so the click handler reads the row's current friend,
        // even when a recycled holder was earlier bound to someone else.
        holder.unblockBtn.setTag(BlockListActivity.mBlockList.get(position).getUid());

        // The listener is reattached on each bind, replacing the previous one on a recycled
        // button.
        listenerClickButton(holder.unblockBtn);


    }

    private void listenerClickButton(final Button button)
    {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the uid is set on the object sent with the request.
                FriendUser friendUser = new FriendUser();

                friendUser.setUid(button.getTag().toString());
                PlayPass.getInstance().blockFriend(friendUser,false, new WelriRiaInternal.DeleteFriendCallback() {
                    @Override
                    public void onSuccess() {
                        // Refetches the whole block list rather than removing the row, so the
                        // unblocked friend disappears once the new list arrives.
                        mMainObj.initBlockList();

                    }

                    @Override
                    public void onFailure(String exception) {
                        super.onFailure(exception);
                    }
                });


            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the static list each time, so after initBlockList resets it the count is zero
        // until the callback fills it.
        return BlockListActivity.mBlockList.size();
    }
}
