/*
 * Supplies SignInActivity instances and fills their injected members. attach resolves the
 * ActionBar binding and the DriverActivity members binding, getDependencies reports both, and
 * injectMembers sets actionBar before passing the object to the superclass injector. attach must
 * run before get or injectMembers, because both bindings stay null until then.
 */
package com.mivitra.taxidriver.client.feature.signin;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class for Dagger to inject dependencies into SignInActivity, generated
 * by Dagger.
 */
public final class SignInActivity$$InjectAdapter extends Binding<SignInActivity>
		implements MembersInjector<SignInActivity>, Provider<SignInActivity> {

	private Binding<ActionBar> actionBarBinding;
	private Binding<DriverActivity> driverActivityBinding;

	public SignInActivity$$InjectAdapter() {
		// The binding is registered under both the provide key and the members key. NOT_SINGLETON
		// makes get build a new activity on every call.
		super("com.mivitra.taxidriver.client.feature.signin.SignInActivity",
				"members/com.mivitra.taxidriver.client.feature.signin.SignInActivity",
				NOT_SINGLETON, SignInActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		actionBarBinding = (Binding<ActionBar>)linker.requestBinding(
				"android.support.v7.app.ActionBar",
				SignInActivity.class,
				getClass().getClassLoader());
		// Injects the fields SignInActivity inherits from DriverActivity. mustHaveInjections false
		// and library true let that class have no injections of its own.
		driverActivityBinding = (Binding<DriverActivity>)linker.requestBinding(
				"members/com.mivitra.taxidriver.client.core.app.DriverActivity",
				SignInActivity.class,
				getClass().getClassLoader(),
				/* mustHaveInjections */  false,
				/* library */  true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(actionBarBinding);
		injectMembersBindings.add(driverActivityBinding);
	}


	@Override
	public SignInActivity get() {
		SignInActivity result = new SignInActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(SignInActivity object) {
		object.actionBar = actionBarBinding.get();

		driverActivityBinding.injectMembers(object);
	}

}
