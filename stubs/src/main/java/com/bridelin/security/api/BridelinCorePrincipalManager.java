// Stand-in for the storage server's core principal manager: the unauthenticated principal and tickets.
package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

public interface BridelinCorePrincipalManager
{
  UserBase getUnauthenticatedPrincipal() throws BridelinException;

  Ticket findTicketByTicketKey(String ticketKey) throws BridelinException;
}
