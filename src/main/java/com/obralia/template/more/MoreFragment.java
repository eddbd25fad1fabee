/*
 * Shows the More menu as a list and turns taps on its rows into actions: opening links or pages,
 * calling, mailing, showing notifications, opening other screens, or logging out. onCreateView
 * first fills the adapter from a JSON copy saved in shared preferences. loadMenu then fetches the
 * menu and, on an ok reply, replaces the list and rewrites that copy. A local broadcast receiver
 * registered for the login and logout notifications redraws the list until onDestroyView
 * unregisters it. Calling and logout go through confirm dialogs, and a call that lacks permission
 * waits in pendingCallNumber for the permission result.
 */
package com.obralia.template.more;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.obralia.template.R;
import com.obralia.template.common.Connector;
import com.obralia.template.common.Util;
import com.obralia.template.common.ViewPDFActivity;
import com.obralia.template.member.connect.MemberService;
import com.obralia.template.more.adapter.MoreAdapter;
import com.obralia.template.more.connect.MoreService;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MoreFragment extends Fragment {
    /**
     * Shared by the click handler, the network callbacks and the receiver; it is created anew in
     * onCreateView, so it belongs to the current view.
     */
    private MoreAdapter mAdapter;

    public MoreFragment() {
    }

    /**
     * The argument bundle is left empty; the fragment reads no arguments.
     */
    public static MoreFragment newInstance() {
        MoreFragment fragment = new MoreFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mAdapter = new MoreAdapter();
        mAdapter.setContext(getActivity());
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The row is looked up from the adapter at tap time, so it reflects whichever list, cached
        // or freshly loaded, is showing.
        mAdapter.setOnClickListener(new MoreAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                MoreAdapter.RowRendering row = mAdapter.getItem(position);
                if (row.command != null) {
                    if (row.command.startsWith("http")) {
                        EventBus.getDefault().post(new Util.OpenUrl(row.command));
                    } else if (row.command.equals("cmd_fb")) {
                        String url = String.format("https://facebook.com/%s", row.detail);
                        EventBus.getDefault().post(new Util.OpenUrl(url));
                    } else if (row.command.equals("cmd_call")) {
                        makeACall(row.detail);
                    } else if (row.command.equals("cmd_mail")) {
                        // Builds a mailto URI from the detail address with a fixed subject; the
                        // chooser lets the user pick the mail app.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", row.detail, null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Question");
                        startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    } else if (row.command.equals("open_notification")) {
                        Intent intent = new Intent(getActivity(), NotificationActivity.class);
                        startActivity(intent);
                    } else if (row.command.equals("logout")) {
                        confirmLogout();
                    } else if (row.command.equals("open_link")) {
                        // Paths starting with "/media" are turned into full media URLs first, so
                        // "/media/guide.pdf" ends in ".pdf" and opens in ViewPDFActivity with the
                        // row title. Any other link is posted as an OpenUrl event.
                        String url = row.detail;
                        if (url.startsWith("/media")) {
                            url = Connector.generateMediaUrl(url);
                        }

                        if (url.endsWith(".pdf")) {
                            Intent intent = new Intent(getActivity(), ViewPDFActivity.class);
                            intent.putExtra("title", row.title);
                            intent.putExtra("url", url);
                            startActivity(intent);
                        } else {
                            EventBus.getDefault().post(new Util.OpenUrl(url));
                        }
                    } else if (row.command.equals("cmd_line")) {
                        String url = String.format("http://line.me/ti/p/~%s", row.detail);
                        EventBus.getDefault().post(new Util.OpenUrl(url));
                    } else if (row.command.equals("cmd_web")) {
                        EventBus.getDefault().post(new Util.OpenUrl(row.detail));
                    } else if (row.commandType != null) {
                        if (row.commandType.equals("Activity")) {
                            // Here command holds a fully qualified class name. If it cannot be
                            // loaded or started, the exception is printed and nothing opens.
                            try {
                                Intent intent = new Intent(getActivity(), Class.forName(row.command));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (row.commandType.equals("Fragment")) {
                            // FragmentActivity receives the class name from command and the row
                            // title as extras.
                            Intent intent = new Intent(getActivity(), FragmentActivity.class);
                            intent.putExtra("class", row.command);
                            intent.putExtra("title", row.title);
                            startActivity(intent);
                        } else if (row.commandType.equals("Link")) {
                            // Unlike the other URL cases, this starts a system ACTION_VIEW intent
                            // directly instead of posting an OpenUrl event.
                            Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.command));
                            startActivity(browseIntent);
                        }
                    }
                }
            }
        });

        // Show the cached menu until the fresh one arrives
        SharedPreferences pref = getActivity().getSharedPreferences("general", Context.MODE_PRIVATE);
        // Uses the same "general" file and "more_temp" key that loadMenu writes. A null value
        // means nothing has been saved yet, and the adapter is left as created.
        String json = pref.getString("more_temp", null);
        if (json != null) {
            Gson gson = new Gson();
            // The cache holds MoreService.Result as written by loadMenu. Changing that class
            // changes how existing cached JSON is read back.
            MoreService.Result cachedResult = gson.fromJson(json, MoreService.Result.class);
            mAdapter.setResults(cachedResult);
            mAdapter.notifyDataSetChanged();
        }

        // Runs after the cache is applied, so the cached rows stay visible until the reply
        // replaces them.
        loadMenu();

        // Runs on each onCreateView; the matching unregister is in onDestroyView.
        setupLoginListener();

        return view;
    }

    private void makeACall(final String number) {
        // With the permission granted, the number goes straight to a confirm dialog. Without it,
        // the number is parked in pendingCallNumber so onRequestPermissionsResult can run this
        // method again.
        int callPermissionResult = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE);

        if (callPermissionResult != PackageManager.PERMISSION_GRANTED) {
            pendingCallNumber = number;
            // When the system says a rationale should be shown, an explanation dialog comes first
            // and only its OK button requests the permission. Cancel leaves pendingCallNumber set.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                alert.setTitle(R.string.common_permission)
                        .setMessage(R.string.common_need_phone_permission)
                        .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CONTACT);
                            }
                        })
                        .setNegativeButton(R.string.obralia_common_cancel, null)
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CONTACT);
            }
        } else {
            new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle)
                    .setMessage(getResources().getString(R.string.call_out) + " " + number)
                    .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // For number "021234" the URI is "tel:021234". ACTION_CALL dials
                            // without further user input, which is why CALL_PHONE is checked
                            // before this point.
                            String url = String.format("tel:%s", number);
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                            startActivity(callIntent);
                        }
                    })
                    .setNegativeButton(R.string.obralia_common_cancel, null)
                    .show();
        }
    }

    /**
     * Request code that ties requestPermissions in makeACall to the check in
     * onRequestPermissionsResult; it only needs to match between the two.
     */
    private int REQUEST_CONTACT = 20;
    private String pendingCallNumber;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CONTACT) {
            // An empty grantResults means the request was cancelled. On a grant, makeACall runs
            // again and now reaches the confirm dialog. On denial, the number is kept.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                makeACall(pendingCallNumber);

                // Clearing here is fine because the confirm dialog has already captured the number
                // through makeACall's final parameter.
                pendingCallNumber = null;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with setupLoginListener in onCreateView, which registers anew for each view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    /**
     * On an "ok" reply it replaces the list and rewrites the cache. On a failure or any other
     * status, the list already shown (possibly the cached one) stays.
     */
    public void loadMenu() {
        Retrofit retrofit = Connector.getInstance().getRetrofit();
        MoreService.API api = retrofit.create(MoreService.API.class);
        Call<MoreService.MoreResults> call = api.getMoreMenu();
        call.enqueue(new Callback<MoreService.MoreResults>() {
            @Override
            public void onResponse(Call<MoreService.MoreResults> call, Response<MoreService.MoreResults> response) {
                // Retrofit gives a null body for non-2xx replies, so those replies, and any status
                // other than "ok", leave both the list and the cache untouched.
                if (response.body() != null && response.body().getStatus().equals("ok")) {
                    mAdapter.setResults(response.body().getResults());
                    mAdapter.notifyDataSetChanged();

                    // Any exception while saving the copy is dropped, leaving the previous cache
                    // in place; one example is getActivity returning null once the fragment is
                    // detached.
                    try {
                        Gson gson = new Gson();
                        // Only the results payload is stored, not the status, which matches the
                        // MoreService.Result type the cache is read back as.
                        String json = gson.toJson(response.body().getResults());
                        SharedPreferences.Editor pref = getActivity().getSharedPreferences("general", Context.MODE_PRIVATE).edit();
                        pref.putString("more_temp", json);
                        pref.apply();
                    } catch (Exception e) {

                    }
                }
            }

            @Override
            public void onFailure(Call<MoreService.MoreResults> call, Throwable t) {

            }
        });
    }

    /**
     * One receiver object is registered under two filters, and the single unregisterReceiver call
     * in onDestroyView removes both registrations.
     */
    private BroadcastReceiver mReceiver;

    public void setupLoginListener() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only redraws the existing rows; the menu is not fetched from the server again.
                mAdapter.notifyDataSetChanged();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter(MemberService.LOGIN_NOTIFICATION));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter(MemberService.LOGOUT_NOTIFICATION));
    }

    /**
     * Asks for confirmation, then logs out locally once the logout call is over. Its reply, or a
     * failure, only ends the call.
     */
    private void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(R.string.obralia_logout_message)
                .setPositiveButton(R.string.obralia_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Retrofit retrofit = Connector.getInstance().getRetrofit();
                        MemberService.API service = retrofit.create(MemberService.API.class);
                        Call<MemberService.LogoutResults> call = service.logout();
                        // getActivity is read once, when OK is tapped, and kept for the callbacks,
                        // which run later.
                        final Context context = getActivity();
                        // The request reads the token only when it is sent, so the token is
                        // cleared once the call is over, whatever it returns.
                        call.enqueue(new Callback<MemberService.LogoutResults>() {
                            @Override
                            public void onResponse(Call<MemberService.LogoutResults> call, Response<MemberService.LogoutResults> response) {
                                endSession(context);
                            }

                            @Override
                            public void onFailure(Call<MemberService.LogoutResults> call, Throwable t) {
                                endSession(context);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.obralia_common_cancel, null);
        builder.create().show();
    }

    private void endSession(Context context) {
        // The stored access token in Connector is cleared before listeners are told, so they see
        // the logged-out state when they run.
        Connector.getInstance().setAccessToken(null);
        // This fragment's own receiver also gets this broadcast, so the list is redrawn again
        // after the direct notifyDataSetChanged below.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MemberService.LOGOUT_NOTIFICATION));
        mAdapter.notifyDataSetChanged();
    }
}
