// Stand-in for the storage server's access ticket: a key that grants its holder the rights of a principal.
package com.bridelin.security.api;

import com.bridelin.security.TicketUser;

public class Ticket
{
  private final String _ticketKey;
  private final String _principalId;

  public Ticket(String ticketKey, String principalId)
  {
    _ticketKey = ticketKey;
    _principalId = principalId;
  }

  public String getTicketKey()
  {
    return _ticketKey;
  }

  public String getPrincipalID()
  {
    return _principalId;
  }

  public static boolean isUsingTicket(UserBase user)
  {
    return user instanceof TicketUser;
  }
}
