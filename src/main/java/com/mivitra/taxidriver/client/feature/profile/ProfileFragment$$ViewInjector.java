/*
 * Binds the views of the inflated profile layout to ProfileFragment's fields and connects its
 * click handlers. inject looks up each view by id through the Finder and casts it to the field's
 * type. ButterKnife's findRequiredView throws if a view is missing, and the quoted description
 * names the field or method in that error. Debouncing listeners then forward taps to the
 * fragment's handlers. reset clears the view fields. Two ids, imvAvatarEditProfile and rvImage,
 * both lead to onEditAvatarClick.
 */
package com.mivitra.taxidriver.client.feature.profile;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.mivitra.taxidriver.R;
import com.mivitra.taxidriver.client.core.control.RoundedImageView;

public class ProfileFragment$$ViewInjector<T extends ProfileFragment> implements ButterKnife.Injector<T> {
    /**
     * source is the object that is searched for the views, such as an activity or a view. The
     * Finder hides which kind of object it is, so the same code serves both.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // This local is reused for each view that needs both a field and a click listener.
        View view;
        view = finder.findRequiredView(source, R.id.imvAvatarEditProfile, "field 'imgAvatar' and method 'onEditAvatarClick'");
        target.imgAvatar = finder.castView(view, R.id.imvAvatarEditProfile, "field 'imgAvatar'");
        // DebouncingOnClickListener filters out rapid repeated taps, so one double tap does not
        // open the avatar dialog twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.onEditAvatarClick();
            }
        });
        // No cast is needed here, because prgAvatar is declared as a plain View.
        target.prgAvatar = finder.findRequiredView(source, R.id.prgAvatar, "field 'prgAvatar'");
        target.imvMedal = finder.castView(finder.findRequiredView(source, R.id.imvMedal, "field 'imvMedal'"), R.id.imvMedal, "field 'imvMedal'");
        target.tvLikePF = finder.castView(finder.findRequiredView(source, R.id.tvLikePF, "field 'tvLikePF'"), R.id.tvLikePF, "field 'tvLikePF'");
        target.tvDislike = finder.castView(finder.findRequiredView(source, R.id.tvDisLikePF, "field 'tvDislike'"), R.id.tvDisLikePF, "field 'tvDislike'");
        target.tvFirstName = finder.castView(finder.findRequiredView(source, R.id.tvFirstNameProfile, "field 'tvFirstName'"), R.id.tvFirstNameProfile, "field 'tvFirstName'");
        target.tvLastName = finder.castView(finder.findRequiredView(source, R.id.tvLastNameProfile, "field 'tvLastName'"), R.id.tvLastNameProfile, "field 'tvLastName'");
        target.tvPhone = finder.castView(finder.findRequiredView(source, R.id.tvPhoneProfile, "field 'tvPhone'"), R.id.tvPhoneProfile, "field 'tvPhone'");
        target.tvShift = finder.castView(finder.findRequiredView(source, R.id.tvShiftProfile, "field 'tvShift'"), R.id.tvShiftProfile, "field 'tvShift'");
        target.tvCarType = finder.castView(finder.findRequiredView(source, R.id.tvCarType, "field 'tvCarType'"), R.id.tvCarType, "field 'tvCarType'");
        target.tvPlateNumber = finder.castView(finder.findRequiredView(source, R.id.tvTaxiIDProfile, "field 'tvPlateNumber'"), R.id.tvTaxiIDProfile, "field 'tvPlateNumber'");
        target.tvEmailProfile = finder.castView(finder.findRequiredView(source, R.id.tvEmailProfile, "field 'tvEmailProfile'"), R.id.tvEmailProfile, "field 'tvEmailProfile'");
        // The change-password button gets both a field and a listener. The field lets
        // populateProfile work with its row.
        view = finder.findRequiredView(source, R.id.btnChangePass, "field 'btnChangePass' and method 'onChangePassClick'");
        target.btnChangePass = finder.castView(view, R.id.btnChangePass, "field 'btnChangePass'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.onChangePassClick();
            }
        });
        target.llButtonChangePass = finder.castView(finder.findRequiredView(source, R.id.llButtonChangePass, "field 'llButtonChangePass'"), R.id.llButtonChangePass, "field 'llButtonChangePass'");
        target.tvCarNumber = finder.castView(finder.findRequiredView(source, R.id.tvCarNumber, "field 'tvCarNumber'"), R.id.tvCarNumber, "field 'tvCarNumber'");
        // The shift row, plate row and rvImage get only listeners and no field, because the
        // fragment never reads them.
        view = finder.findRequiredView(source, R.id.llShiftProfile, "method 'onShiftClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.onShiftClick();
            }
        });
        view = finder.findRequiredView(source, R.id.tbPlateNumber, "method 'onPlateClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.onPlateClick();
            }
        });
        // This is a second tap target for the avatar editor, next to the avatar image itself.
        view = finder.findRequiredView(source, R.id.rvImage, "method 'onEditAvatarClick'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(
                android.view.View p0
            ) {
                target.onEditAvatarClick();
            }
        });
    }

    /**
     * Only the fields are cleared. The listeners set in inject are not removed.
     */
    @Override public void reset(T target) {
        target.imgAvatar = null;
        target.prgAvatar = null;
        target.imvMedal = null;
        target.tvLikePF = null;
        target.tvDislike = null;
        target.tvFirstName = null;
        target.tvLastName = null;
        target.tvPhone = null;
        target.tvShift = null;
        target.tvCarType = null;
        target.tvPlateNumber = null;
        target.tvEmailProfile = null;
        target.btnChangePass = null;
        target.llButtonChangePass = null;
        target.tvCarNumber = null;
    }
}
