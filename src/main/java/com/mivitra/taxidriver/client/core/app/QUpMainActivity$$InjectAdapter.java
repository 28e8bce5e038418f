/*
 * Creates QUpMainActivity objects and fills their injected fields through Dagger's runtime linker.
 * attach has to run first: it looks up the ActionBar binding and the DriverActivity members
 * binding, and getDependencies then reports both of them to the linker. get builds a new activity
 * and passes it to injectMembers. injectMembers sets actionBar and then lets the DriverActivity
 * binding fill the inherited fields on the same object.
 */
package com.mivitra.taxidriver.client.core.app;

import android.support.v7.app.ActionBar;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QUpMainActivity$$InjectAdapter extends Binding<QUpMainActivity>implements MembersInjector<QUpMainActivity>, Provider<QUpMainActivity> {
    private Binding<ActionBar> actionBarBinding;
    private Binding<DriverActivity> driverActivityBinding;


    public QUpMainActivity$$InjectAdapter() {
        // The first key is the provider key and the second is the members-injection key. false
        // marks the binding as not a singleton, so each get call makes a new activity.
        super("com.mivitra.taxidriver.client.core.app.QUpMainActivity", "members/com.mivitra.taxidriver.client.core.app.QUpMainActivity", false, QUpMainActivity.class);
    }


    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        actionBarBinding = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", QUpMainActivity.class, getClass().getClassLoader());
        // The two extra flags ask for a members-only binding of the parent class that is allowed
        // to have no injections of its own.
        driverActivityBinding = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", QUpMainActivity.class, getClass().getClassLoader(), false, true);
    }


    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(actionBarBinding);
        injectMembersBindings.add(driverActivityBinding);
    }


    @Override
    public QUpMainActivity get() {
        QUpMainActivity result = new QUpMainActivity();
        injectMembers(result);
        return result;
    }


    @Override
    public void injectMembers(QUpMainActivity object) {
        object.actionBar = actionBarBinding.get();
        driverActivityBinding.injectMembers(object);
    }

}
