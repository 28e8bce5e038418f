/*
 * Lets Dagger create and inject ReportDetailActivity. attach asks the linker for an ActionBar
 * binding and for DriverActivity's members binding, and getDependencies reports both as
 * member-injection dependencies. injectMembers sets the activity's actionBar field and then hands
 * the same object to the supertype binding, so fields declared in DriverActivity get injected too.
 * get builds a fresh activity and runs the same injection on it.
 */
package com.mivitra.taxidriver.client.feature.report;

import android.support.v7.app.ActionBar;

import com.mivitra.taxidriver.client.core.app.DriverActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ReportDetailActivity$$InjectAdapter extends Binding<ReportDetailActivity> implements MembersInjector<ReportDetailActivity>, Provider<ReportDetailActivity> {
  private Binding<ActionBar> actionBar;
  private Binding<DriverActivity> supertype;

  public ReportDetailActivity$$InjectAdapter() {
    super("com.mivitra.taxidriver.client.feature.report.ReportDetailActivity", "members/com.mivitra.taxidriver.client.feature.report.ReportDetailActivity", false, ReportDetailActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach has to run before get or injectMembers, because these two fields stay null until the
    // linker fills them here.
    actionBar = (Binding<ActionBar>) linker.requestBinding("android.support.v7.app.ActionBar", ReportDetailActivity.class, getClass().getClassLoader());
    supertype = (Binding<DriverActivity>) linker.requestBinding("members/com.mivitra.taxidriver.client.core.app.DriverActivity", ReportDetailActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(actionBar);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReportDetailActivity get() {
    ReportDetailActivity result = new ReportDetailActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReportDetailActivity object) {
    object.actionBar = actionBar.get();
    supertype.injectMembers(object);
  }

}
