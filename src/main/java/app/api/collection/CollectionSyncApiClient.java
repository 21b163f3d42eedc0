package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionInfoResponse;
import com.mivevex.fanapp.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.fanapp.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.data.ParamsModifier;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.google.gson.reflect.TypeToken;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collection;

import com.mivevex.shared.network.ApiRequest;
import util.StringUtils;

/**
 * A client of the various collection api calls necessary to sync with the server collection.
 */
public class CollectionSyncApiClient implements CollectionSyncApi {

    /**
     * Source of every request object; each method starts a fresh request from it.
     */
    public final API api;
    /**
     * Applied to every request's params after the method's own keys are set, so it sees the full
     * set and can override any of them.
     */
    public final ParamsModifier paramsModifier;

    public CollectionSyncApiClient(API api, ParamsModifier paramsModifier) {
        this.api = api;
        this.paramsModifier = paramsModifier;
    }

    /**
     * Four methods here hit the same collection endpoint. Only the params sent (page_size, offset,
     * talrevia_type/talrevia_id, item_tokens) choose which rows come back.
     */
    @Override
    public CollectionInfoResponse getCollectionPage(int count) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches the first page of the collection.
        // Params: page_size

        ApiRequest<CollectionInfoResponse> req = api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        // Every method in this client requires auth, hence NotLoggedInException in every throws
        // clause.
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("page_size", count);
        // Must stay after the puts: the modifier runs last so it sees every key this method set.
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    /**
     * Same endpoint and page_size as getCollectionPage, plus the offset token.
     */
    @Override
    public CollectionInfoResponse getCollectionPageAt(int count, String token) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches a page of the collection, starting from the given offset token.
        // Params: page_size, offset

        ApiRequest<CollectionInfoResponse> req = api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("page_size", count);
        params.put("offset", token);
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    /**
     * token is sent as collection_token and offsetToken as offset; the interface names them
     * recentToken and oldestToken.
     */
    @Override
    public DeletedCollectionItemsResponse getDeletedItemsAt(long syncDate, String token, int count, String offsetToken) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches a page of the items deleted since the last sync, starting from the given offset token.
        // Params: last_sync_date, collection_token, page_size, offset

        ApiRequest<DeletedCollectionItemsResponse> req = api.createRequest("api/collectionsync/1/collection_deletions", TypeToken.get(DeletedCollectionItemsResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        // The sync date is sent as the raw long, with no conversion here.
        params.put("last_sync_date", syncDate);
        params.put("collection_token", token);
        params.put("page_size", count);
        params.put("offset", offsetToken);
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    @Override
    public CollectionInfoResponse getCollectionItem(String talreviaType, long talreviaId) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches a single collection item.
        // Params: talrevia_type, talrevia_id

        ApiRequest<CollectionInfoResponse> req = api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("talrevia_type", talreviaType);
        params.put("talrevia_id", talreviaId);
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    @Override
    public CollectionInfoResponse getCollectionItemsPaged(Collection<String> itemTokens) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Same as getCollectionItems, with the page size set to the number of tokens.
        // Params: item_tokens (comma-separated), page_size

        ApiRequest<CollectionInfoResponse> req = api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        // Tokens are joined with commas, e.g. ["x", "y", "z"] becomes "x,y,z".
        params.put("item_tokens", StringUtils.join(",", itemTokens));
        // page_size equals the token count, e.g. 3 for the list above, so a single page can hold
        // every requested item.
        params.put("page_size", itemTokens.size());
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    @Override
    public UpdatedCollectionItemsResponse getUpdatedItems(long lastSyncDate, String token, int count) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches the items updated since the last sync.
        // Params: last_sync_date, collection_token, page_size

        ApiRequest<UpdatedCollectionItemsResponse> req = api.createRequest("api/collectionsync/1/collection_updates", TypeToken.get(UpdatedCollectionItemsResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", token);
        params.put("page_size", count);
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    /**
     * Unlike getCollectionItemsPaged, no page_size is sent.
     */
    @Override
    public CollectionInfoResponse getCollectionItems(Collection<String> itemTokens) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches the collection items with the given tokens.
        // Params: item_tokens (comma-separated)

        ApiRequest<CollectionInfoResponse> req = api.createRequest("api/collectionsync/1/collection", TypeToken.get(CollectionInfoResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("item_tokens", StringUtils.join(",", itemTokens));
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    /**
     * First page of deletions; getDeletedItemsAt continues from an offset token.
     */
    @Override
    public DeletedCollectionItemsResponse getDeletedItems(long lastSyncDate, String token, int count) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches the items deleted since the last sync.
        // Params: last_sync_date, collection_token, page_size

        ApiRequest<DeletedCollectionItemsResponse> req = api.createRequest("api/collectionsync/1/collection_deletions", TypeToken.get(DeletedCollectionItemsResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", token);
        params.put("page_size", count);
        paramsModifier.onModifyParams(params);
        return req.call();
    }

    /**
     * Continuation of getUpdatedItems; identical params plus offset.
     */
    @Override
    public UpdatedCollectionItemsResponse getUpdatedItemsAt(long lastSyncDate, String token, int count, String offsetToken) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException {
        // Fetches a page of the items updated since the last sync, starting from the given offset token.
        // Params: last_sync_date, collection_token, page_size, offset

        ApiRequest<UpdatedCollectionItemsResponse> req = api.createRequest("api/collectionsync/1/collection_updates", TypeToken.get(UpdatedCollectionItemsResponse.class));
        req.setRequiresAuth(true);
        final Params params = req.getParams();
        params.put("last_sync_date", lastSyncDate);
        params.put("collection_token", token);
        params.put("page_size", count);
        params.put("offset", offsetToken);
        paramsModifier.onModifyParams(params);
        return req.call();
    }
}
