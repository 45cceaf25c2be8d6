/*
 * Shows the Linphone call history in a RecyclerView. The user can delete one entry by swiping it
 * or clear them all from the options menu. The list lives in a static field shared by every
 * instance of the fragment; fetchCallLog refills it from the core. The adapter holds that same
 * list object, so changes to it appear after a notify call. Each deletion removes the entry from
 * both the core and the list, and the list view is hidden whenever the list is empty.
 */
package com.selreto.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selreto.adapters.CallLogAdapter;
import com.selreto.helpers.DeleteItemTouchHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.R;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;

public class CallLogFragment extends Fragment {
    private LinphoneCore mLc;
    private RecyclerView mHistoryListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private Context mActivityContext;
    private ActionBar mActionBar;
    /**
     * Static, so it outlives the fragment's view and is shared across instances; it is cleared and
     * refilled in place rather than replaced, which keeps the adapter's reference to it valid.
     */
    private static List<LinphoneCallLog> mCallLogData = new ArrayList<>();
    private CallLogAdapter mCallLogAdapter;
    private AppCompatTextView mEmptyHistoryText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivityContext = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment so we can reference the RecyclerView

        View v = inflater.inflate(R.layout.fragment_call_log, container, false);
        mHistoryListView = v.findViewById(R.id.call_history_list_view);
        mEmptyHistoryText = v.findViewById(R.id.call_history_list_empty_message);
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity;
        // mActivityContext is set earlier in onAttach.
        mActionBar = ((AppCompatActivity) mActivityContext).getSupportActionBar();

        // mLc stays null when the manager does not exist; fetching and deleting then do nothing,
        // and the static list keeps whatever it already holds.
        if (LinphoneManager.isInstanciated()) {
            mLc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        }

        fetchCallLog();
        mCallLogAdapter = new CallLogAdapter(mCallLogData, mActivityContext);

        mLayoutManager = new LinearLayoutManager(mActivityContext);
        mHistoryListView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mActivityContext, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mHistoryListView.addItemDecoration(dividerItemDecoration);

        mHistoryListView.setAdapter(mCallLogAdapter);

        DeleteItemTouchHelper itemTouchHelperCallback = new DeleteItemTouchHelper(mActivityContext, 0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, final int i) {

                // The swiped row has already slid away, and the dialog decides what happens to it.
                // Yes deletes the entry at the holder's current position. Dismissal follows either
                // button and rebinds that position, so a kept row slides back.
                new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.title_delete_alert)
                        .setMessage(R.string.title_delete_message)
                        .setPositiveButton(R.string.button_yes, (dialog, which) -> deleteCallLog(viewHolder.getAdapterPosition()))
                        .setNegativeButton(R.string.button_no, (dialog, which) -> dialog.dismiss())
                        .setOnDismissListener(dialog -> mCallLogAdapter.notifyItemChanged(viewHolder.getAdapterPosition()))
                        .show();
            }
        };

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(mHistoryListView);

        // This only hides the list; onResume shows it again once entries arrive.
        if (mCallLogData.isEmpty()) {
            mHistoryListView.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchCallLog();
        // The refetched list may have grown or shrunk, so the whole data set is rebound.
        mCallLogAdapter.notifyDataSetChanged();
        if (mCallLogData.isEmpty()) {
            mHistoryListView.setVisibility(View.GONE);
        } else {
            mHistoryListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_call_log_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.call_log_menu_delete_all:
                new AlertDialog.Builder(mActivityContext, R.style.H10Theme_AlertDialogue)
                        .setTitle(R.string.call_log_alert_delete_all_title)
                        .setMessage(R.string.call_log_alert_delete_all_message)
                        .setPositiveButton(R.string.yes, (dialog, which) -> deleteEntireCallLog())
                        .setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss())
                        .show();
                return true;
            case R.id.call_log_menu_filter:
                // The filter item is consumed without any action.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void fetchCallLog() {
        if (mLc != null) {
            // The core's array replaces the whole list each time, so an empty array leaves the
            // list empty.
            LinphoneCallLog[] logs = mLc.getCallLogs();
            mCallLogData.clear();
            mCallLogData.addAll(Arrays.asList(logs));
        }
    }

    private void deleteEntireCallLog() {
        try {
            if (mLc != null) {
                // Only entries held in the list are removed from the core, so entries added to the
                // core since the last fetch stay there.
                for (LinphoneCallLog mCallLog : mCallLogData) {
                    mLc.removeCallLog(mCallLog);
                }
                mCallLogData.clear();
                mCallLogAdapter.notifyDataSetChanged();
                mHistoryListView.setVisibility(View.GONE);
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void deleteCallLog(int position) {
        try {
            if (mLc != null) {
                // List.remove(int) shifts later entries down, which matches notifyItemRemoved. A
                // position of -1 or past the end throws, and the catch records it instead of
                // crashing.
                LinphoneCallLog linphoneCallLog = mCallLogData.remove(position);
                if (linphoneCallLog != null) {
                    mLc.removeCallLog(linphoneCallLog);
                    mCallLogAdapter.notifyItemRemoved(position);
                }
                if (mCallLogData.isEmpty()) {
                    mHistoryListView.setVisibility(View.GONE);
                }
            }
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }
}
