/*
 * Unchecked exception that carries a message along with the server client it belongs to.
 */
package com.rallerix.spotwifi.mobipcs2;

public class ClientException extends RuntimeException
{
  final ServerClient client;

  public ClientException(ServerClient client, String theMessage)
  {
    super(theMessage);
    this.client = client;
  }
}
