/*
 * Shows the user's blocked friends in a RecyclerView, or an empty-view layout when there are none.
 * onCreate finds the views, requests the block list from PlayPass through initBlockList and
 * attaches a BlockListAdapter. That adapter reads the static mBlockList and calls initBlockList
 * again after each unblock.
 */
package com.welriria.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.welriria.models.FriendUser;
import com.welriria.playpasssdkinternal.WelriRiaInternal;

import java.util.ArrayList;

/**
 * Keeps its list static so the adapter can read it without an instance; the adapter reaches the
 * views and initBlockList through the screen it was given.
 */
public class BlockListActivity extends AppCompatActivity
{
    BlockListAdapter mBlockListAdapter;
    LinearLayoutManager mLayoutManager;
    RecyclerView mBlockListView;
    RelativeLayout mNoResult;

    /**
     * Replaced, not mutated, by initBlockList and its callback.
     */
    static ArrayList<FriendUser> mBlockList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_list_layout);
        getSupportActionBar().hide();

        mNoResult = (RelativeLayout) findViewById(R.id.emptyView);
        mBlockListView = (RecyclerView) findViewById(R.id.recycler1);

        initBlockList();

        bindLayoutView();



    }

    public void initBlockList()
    {
        // Reset to an empty list before the request, so the adapter reports zero rows until the
        // callback delivers.
        mBlockList = new ArrayList<FriendUser>();
        PlayPass.getInstance().getBlockFriendList(new WelriRiaInternal.GetFriendListCallback()
        {
            @Override
            public void onSuccess(ArrayList<FriendUser> friendList)
            {
                // A non-empty result swaps in the new list and redraws it; an empty one only
                // toggles visibility, leaving the list empty from the reset.
                if(friendList.size()>0)
                {
                    mBlockListView.setVisibility(View.VISIBLE);
                    mNoResult.setVisibility(View.GONE);
                    mBlockList = friendList;
                    mBlockListAdapter.notifyDataSetChanged();
                }
                else
                {
                    mNoResult.setVisibility(View.VISIBLE);
                    mBlockListView.setVisibility(View.GONE);
                }

            }
            @Override
            public void onFailure(String exception) {
                // Failure leaves the views as they are and is logged after the callback's default
                // handling.
                super.onFailure(exception);
                Log.d("test", exception);
            }
        });
    }

    private void bindLayoutView()
    {
        mLayoutManager = new LinearLayoutManager(BlockListActivity.this);
        mBlockListView.setLayoutManager(mLayoutManager);
        mBlockListAdapter = new BlockListAdapter(BlockListActivity.this, this);
        mBlockListView.setAdapter(mBlockListAdapter);
    }


}
