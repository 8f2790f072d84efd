/*
 * Persistence contract for the active API and resource base URLs, the last domains response and
 * the pool endpoint state; where they are kept is left to implementations.
 */
package app.ixlevan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IxleVanStorage {
    @Nullable
    String getActiveBaseUrl();

    @Nullable
    String getActiveResourceBaseUrl();

    @Nullable
    ClientDomainsResponse loadDomainsResponse();

    @Nullable
    PoolEndpointState loadPoolEndpoints();

    void saveDomainsResponse(@NotNull ClientDomainsResponse domainFetchResult);

    /**
     * Stores a domains response together with a base URL, which may be null.
     */
    void saveResponse(@NotNull ClientDomainsResponse domainFetchResult, @Nullable String baseUrl);

    void savePoolEndpoints(@NotNull PoolEndpointState poolEndpointState);

    void setActiveBaseUrl(@Nullable String baseUrl);

    void setActiveResourceBaseUrl(@NotNull String baseUrl);
}
