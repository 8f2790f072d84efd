package app.ixlevan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persists fetched domain responses, pool endpoints and the active base URLs. Load and get methods
 * may return null.
 */
public interface IxleVanStorage {
    @Nullable
    String getActiveBaseUrl();

    @Nullable
    String getActiveResourceBaseUrl();

    @Nullable
    DomainFetchResult loadDomainsResponse();

    @Nullable
    PoolEndpointState loadPoolEndpoints();

    void saveDomainsResponse(@NotNull DomainFetchResult domainFetchResult);

    void saveResponse(@NotNull DomainFetchResult domainFetchResult, @Nullable String baseUrl);

    void savePoolEndpoints(@NotNull PoolEndpointState poolEndpointState);

    void setActiveBaseUrl(@NotNull String baseUrl);

    void setActiveResourceBaseUrl(@NotNull String baseUrl);
}
