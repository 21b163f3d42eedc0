package app.api.collection;

import com.mivevex.fanapp.collection.data.CollectionInfoResponse;
import com.mivevex.fanapp.collection.data.DeletedCollectionItemsResponse;
import com.mivevex.fanapp.collection.data.UpdatedCollectionItemsResponse;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;

import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Collection;

/**
 * Collection sync endpoints. In the client, recentToken is sent as collection_token and
 * oldestToken as offset. The *At variants differ from their counterparts only by the added offset
 * param. Every method requires a logged-in user and returns the parsed response, or throws on a
 * bad response code, a malformed body, an interrupted read or a protocol error.
 */
public interface CollectionSyncApi {

    // Fetches a single collection item.
    // Params: talrevia_type, talrevia_id
    CollectionInfoResponse getCollectionItem(String talreviaType, long id) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches the first page of the collection.
    // Params: page_size
    CollectionInfoResponse getCollectionPage(int count) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches a page of the collection, starting from the given offset token.
    // Params: page_size, offset
    CollectionInfoResponse getCollectionPageAt(int count, String offsetToken) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches a page of the items deleted since the last sync, starting from the given offset token.
    // Params: last_sync_date, collection_token, page_size, offset
    DeletedCollectionItemsResponse getDeletedItemsAt(long syncDate, String recentToken, int count, String oldestToken) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches the items deleted since the last sync.
    // Params: last_sync_date, collection_token, page_size
    DeletedCollectionItemsResponse getDeletedItems(long syncDate, String recentToken, int count) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches the collection items with the given tokens.
    // Params: item_tokens (comma-separated)
    CollectionInfoResponse getCollectionItems(Collection<String> itemTokens) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Same as getCollectionItems, with the page size set to the number of tokens.
    // Params: item_tokens (comma-separated), page_size
    CollectionInfoResponse getCollectionItemsPaged(Collection<String> itemTokens) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches the items updated since the last sync.
    // Params: last_sync_date, collection_token, page_size
    UpdatedCollectionItemsResponse getUpdatedItems(long syncDate, String recentToken, int count) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;

    // Fetches a page of the items updated since the last sync, starting from the given offset token.
    // Params: last_sync_date, collection_token, page_size, offset
    UpdatedCollectionItemsResponse getUpdatedItemsAt(long syncDate, String recentToken, int count, String oldestToken) throws MalformedResponseException, NotLoggedInException, ResponseCodeException, InterruptedIOException, ProtocolException;
}
