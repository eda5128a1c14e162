// Stand-in for the storage server's ticket user: the principal of a request made with an access ticket.
package com.bridelin.security;

import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;

public class TicketUser extends UserBase
{
  public TicketUser(Ticket ticket)
  {
    super(ticket.getPrincipalID(), ticket.getTicketKey(), null);
  }

  @Override
  public String getPrincipalURL(BridelinServletContext p_context)
  {
    return null;
  }
}
