/*
 * Holds a client configuration: its identifiers and a list of name/value attributes, filled from
 * ClientConfigDto or left empty.
 */
package com.almeren.client.android;

import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
final class ClientConfig {
    long id;
    long userId;
    List<DomainAttribute> attributes;
}
