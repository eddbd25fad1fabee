/*
 * Inflates the logged-out layout and ties its one button to a login request posted on the default
 * EventBus. Which login screen appears is left to whoever subscribes.
 */
package com.obralia.template.member;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obralia.template.R;
import com.obralia.template.common.Connector;

import org.greenrobot.eventbus.EventBus;

/**
 * The member tab while logged out. Its login button posts Connector.NeedLogin, on which
 * BaseActivity opens the login screen (the custom login or SSOLoginActivity). BaseActivity swaps
 * this fragment for MemberFragment on the login broadcast.
 */
public class NonLoginFragment extends Fragment {

    /**
     * The arguments bundle is empty; nothing in this fragment reads it.
     */
    public static NonLoginFragment newInstance() {
        NonLoginFragment fragment = new NonLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_non_login, container, false);

        Button loginButton = (Button) view.findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap posts a fresh NeedLogin, so repeated taps post repeated events.
                EventBus.getDefault().post(new Connector.NeedLogin());
            }
        });
        return view;
    }
}
