/*
 * Intro slide that lets the user choose between a quick add bar and a plus sign. Each button
 * stores the choice as one boolean preference: true for the quick add bar and false for the plus
 * sign. The last button pressed therefore decides the setting. Each press then shows the matching
 * preview image and a short toast.
 */
package com.obvero.reminder.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvero.reminder.R;
import com.obvero.reminder.utilities.COLPreferences;
import com.heinrichreimersoftware.materialintro.app.SlideFragment;

public class AddMethodSelectionFragment extends SlideFragment
{
    private ImageView ivSelectedAddImage;

    public static AddMethodSelectionFragment newInstance()
    {
        return new AddMethodSelectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container.
        View rootView = inflater.inflate(R.layout.add_method_selection, container, false);

        // The preview image view is held in a field so both click listeners can update it.
        ivSelectedAddImage = (ImageView) rootView.findViewById(R.id.ivSelectedAddImage);

        Button btnQuickAddBar = (Button) rootView.findViewById(R.id.btnQuickAddBar);
        btnQuickAddBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Write quick add bar uses a preference
                new COLPreferences(getActivity()).setQuickAddBarActive(true);
                // Set image to quick add bar
                ivSelectedAddImage.setImageResource(R.drawable.quick_add_bar);
                // The view is made visible on each press, so a preview appears once either button
                // is used, whatever its initial visibility in the layout.
                ivSelectedAddImage.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), "Quick Add Bar is active", Toast.LENGTH_SHORT).show();
            }
        });

        Button btnPlusSign = (Button) rootView.findViewById(R.id.btnPlusSign);
        btnPlusSign.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Write plus sign uses a preference
                new COLPreferences(getActivity()).setQuickAddBarActive(false);
                // Set image to plus sign
                ivSelectedAddImage.setImageResource(R.drawable.plus_sign);
                ivSelectedAddImage.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), "Plus Sign is active", Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }
}
