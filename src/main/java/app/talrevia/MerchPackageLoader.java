/*
 * Fetches merch packages for one band from ApiClient and returns a Promise that resolves to them
 * in the order the ids were requested. The server's "merch" array is parsed into PackageDetails
 * objects keyed by id, then read back in request order. The Promise is rejected when the array is
 * missing or its length differs from the request, and transport errors are passed through
 * unchanged.
 */
package app.talrevia;

import com.mivevex.androix.talrevia.model.PackageDetails;
import com.mivevex.androix.talrevia.model.PackageDetailsLite;
import com.mivevex.androix.util.Promise;
import com.mivevex.shared.util.BCLog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiClient;

/**
 * Loader for merch package details
 */
public class MerchPackageLoader {

    /**
     * Fetch merch packages for a single band based on list of IDs.
     * Results come back in the same order requested.
     *
     * @param talreviaIds list of package ids to fetch
     */
    public Promise<PackageDetails[]> fetchPackages(long bandId, final long[] talreviaIds) {
        // The Promise is returned at once and settled later by one of the callbacks below.
        final Promise<PackageDetails[]> promise = new Promise<>();

        // Keying the results by id lets the server return packages in any order.
        final HashMap<Long, PackageDetailsLite> packageDetails = new HashMap<>();

        // fetch data from the server
        ApiClient.getInstance().fetchMerch(bandId, talreviaIds).onValue(new Promise.ValueCallback<JSONObject>() {
            public void accept(final JSONObject json) {
                JSONArray packages = json.optJSONArray("merch");
                if (packages == null) {
                    // The rejection carries a null throwable, so MerchFragment treats it as a load
                    // error rather than as being offline.
                    promise.reject("Data mismatch from server", null);
                    return;  // exit early
                }
                System.currentTimeMillis();
                int packageCount = packages.length();
                // For example, asking for one id and getting two entries back rejects the Promise
                // instead of resolving it.
                if (packageCount != talreviaIds.length) {
                    BCLog.dataLog.error("Data mismatch from server. Server returned", packageCount, "results, but", talreviaIds.length, "were asked for.");
                    promise.reject("Data mismatch from server", null);
                    return;  // exit early
                }
                for (int i = 0; i < packageCount; ++i) {
                    // Each entry is built as a PackageDetails, which is why the cast back from the
                    // lite type below holds.
                    PackageDetailsLite lite = new PackageDetails(packages.optJSONObject(i));
                    packageDetails.put(lite.getId(), lite);
                }

                // For example, ids {7, 3} with a response ordered [3, 7] give the array [package
                // 7, package 3].
                PackageDetails[] detailsArray = new PackageDetails[talreviaIds.length];
                for (int i = 0; i < talreviaIds.length; ++i) {
                    detailsArray[i] = (PackageDetails) packageDetails.get(talreviaIds[i]);
                }
                promise.resolve(detailsArray);
            }
        }).onError(new Promise.ErrorCallback() {
            @Override
            public void onFailure(String errorMessage, Throwable throwable) {
                // Passing the throwable through unchanged lets an IOException reach the caller's
                // offline handling.
                promise.reject(errorMessage, throwable);
            }
        });

        return promise;
    }
}
