/*
 * Keeps, in the SQLite table AppsSubscribedForNotifications, which app ids are subscribed for
 * notifications in each gallery, and brings that set in line with a wanted set of ids.
 * updateSubscriptionsInDatabase reads the gallery's current rows once and splits the difference
 * into ids to insert and ids to delete. It applies the inserts before the deletes and returns both
 * lists in a SubscriptionDelta. Every read and write builds its own database helper and closes the
 * database and helper before returning, so no connection is kept between calls. The Context given
 * at construction is the only state shared by these methods.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import valmeMex.valmeMex.util.Util;

public class NotificationSubscriptionPersistenceLayer
{
	/**
	 * Used to build a new AppSheetDatabaseOpenHelper for every query and statement.
	 */
	Context context;
	/**
	 * Gallery id that the public one-argument subscribeForNotifications writes under.
	 */
	private final static String DEFAULT_APP_GALLERY_NAME = "default_app_gallery";

	public NotificationSubscriptionPersistenceLayer(Context context)
	{
		this.context = context;
	}


	/**
	 * Touches only rows of galleryName. Example: stored {a, b}, wanted {b, c}: toSubscribe is [c],
	 * toUnsubscribe is [a], and b is left alone. A missing id listed twice in appIds is added to
	 * toSubscribe twice, and each copy gets its own insert.
	 */
	public SubscriptionDelta updateSubscriptionsInDatabase(String galleryName, Collection<String> appIds)
	{
		// Read once before any write and not refreshed while changes are applied. Arrays.asList
		// gives a fixed-size list whose contains is a linear scan.
		final List<String> allSubscribedAppIds = Arrays.asList(getNotificationSubscriptions(galleryName));

		/** query database to find out which appIds are not there (subscribe to those appIds) **/
		ArrayList<String> toSubscribe = new ArrayList<>();
		for (String candidateAppId : appIds)
		{
			if (!allSubscribedAppIds.contains(candidateAppId)) toSubscribe.add(candidateAppId);
		}


		/** query database to find out which appIds are in there and shouldn't be there (remove those appIds) **/
		ArrayList<String> toUnsubscribe = new ArrayList<>();
		for (String candidateAppId : allSubscribedAppIds)
		{
			if (!appIds.contains(candidateAppId)) toUnsubscribe.add(candidateAppId);
		}

		/** subscribe to ones we are not subscribed to **/
		for (String candidateAppId : toSubscribe)
		{
			// Each call opens and closes its own database with no transaction around the loop, so
			// rows written before a failure stay written.
			subscribeForNotifications(galleryName, candidateAppId);
		}

		/** unsubscribe from ones we shouldn't be subscribed to **/
		for (String candidateAppId : toUnsubscribe)
		{
			unsubscribeForNotifications(galleryName, candidateAppId);
		}

		// The returned delta holds the same lists that drove the writes.
		return new SubscriptionDelta(toSubscribe, toUnsubscribe);
	}



	/**
	 * Inner class, so each instance keeps a reference to the enclosing persistence layer. It
	 * stores the collections as given.
	 */
	public class SubscriptionDelta
	{
		private Collection<String> toSubscribeTo;
		private Collection<String> toUnsubscribeFrom;

		public SubscriptionDelta(Collection<String> toSubscribeTo, Collection<String> toUnsubscribeFrom)
		{
			this.toSubscribeTo = toSubscribeTo;
			this.toUnsubscribeFrom = toUnsubscribeFrom;
		}

		public Collection<String> getToSubscribeTo()
		{
			return toSubscribeTo;
		}

		public Collection<String> getToUnsubscribeFrom()
		{
			return toUnsubscribeFrom;
		}

		@Override
		public String toString()
		{
			return "SUBSCRIPTION DELTA: " + "\n" +
					   "to subscribe: " + Util.stringifyCollection(toSubscribeTo) + "\n"
					   + "to unsubscribe: " + Util.stringifyCollection(toUnsubscribeFrom);
		}
	}



	/**
	 * Reads across all galleries. The result goes through Util.unique, which the per-gallery read
	 * does not use.
	 */
	public String[] getAllNotificationSubscriptions()
	{
		ArrayList<String> subscriptions = new ArrayList<>();

		AppSheetDatabaseOpenHelper appSheetDatabaseOpenHelper = new AppSheetDatabaseOpenHelper(context);
		SQLiteDatabase db = appSheetDatabaseOpenHelper.getWritableDatabase();

		// The always-true condition matches every row, so no arguments are bound.
		String queryAllGalleries = "select (subscribedAppId) from AppsSubscribedForNotifications where 1=1";

		String[] args = {};
		Cursor cursor = db.rawQuery(queryAllGalleries, args);
		while (cursor.moveToNext())
		{
			subscriptions.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		appSheetDatabaseOpenHelper.close();

		String[] subscriptionArray = new String[subscriptions.size()];
		subscriptions.toArray(subscriptionArray);
		return Util.unique(subscriptionArray);
	}



	public String[] getNotificationSubscriptions(String galleryName)
	{
		ArrayList<String> subscriptions = new ArrayList<>();

		AppSheetDatabaseOpenHelper appSheetDatabaseOpenHelper = new AppSheetDatabaseOpenHelper(context);
		SQLiteDatabase db = appSheetDatabaseOpenHelper.getWritableDatabase();

		String queryByGallery = "select (subscribedAppId) from AppsSubscribedForNotifications where galleryId = ?";

		String[] args = {galleryName};
		Cursor cursor = db.rawQuery(queryByGallery, args);
		while (cursor.moveToNext())
		{
			subscriptions.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		appSheetDatabaseOpenHelper.close();

		String[] subscriptionArray = new String[subscriptions.size()];
		subscriptions.toArray(subscriptionArray);
		// Has no ORDER BY, so the order is whatever SQLite returns. With no rows for the gallery,
		// the array is empty.
		return subscriptionArray;
	}


	public void subscribeForNotifications(String appId)
	{
		subscribeForNotifications(DEFAULT_APP_GALLERY_NAME, appId);
	}

	/**
	 * Inserts without checking for an existing pair. updateSubscriptionsInDatabase checks first,
	 * but the public overload does not.
	 */
	private void subscribeForNotifications(String galleryId, String subscribedAppId)
	{
		AppSheetDatabaseOpenHelper appSheetDatabaseOpenHelper = new AppSheetDatabaseOpenHelper(context);
		SQLiteDatabase db = appSheetDatabaseOpenHelper.getWritableDatabase();

		String sqlStatement = "insert into AppsSubscribedForNotifications (galleryId, subscribedAppId) values (?, ?)";

		SQLiteStatement statement = db.compileStatement(sqlStatement);

		String[] args =
		{
			galleryId,
			subscribedAppId
		};

		statement.bindAllArgsAsStrings(args);
		statement.execute();
		statement.close();
		db.close();
		appSheetDatabaseOpenHelper.close();
	}

	/**
	 * Removes every row with this gallery and app id. When none match, nothing changes and no
	 * error is raised.
	 */
	private void unsubscribeForNotifications(String galleryId, String oldSubscribedAppId)
	{
		AppSheetDatabaseOpenHelper appSheetDatabaseOpenHelper = new AppSheetDatabaseOpenHelper(context);
		SQLiteDatabase db = appSheetDatabaseOpenHelper.getWritableDatabase();

		String sqlStatement = "delete from AppsSubscribedForNotifications where galleryId = ? and subscribedAppId = ?";

		SQLiteStatement statement = db.compileStatement(sqlStatement);

		String[] args =
		{
			galleryId,
			oldSubscribedAppId
		};

		statement.bindAllArgsAsStrings(args);
		statement.execute();
		statement.close();
		db.close();
		appSheetDatabaseOpenHelper.close();
	}

}
