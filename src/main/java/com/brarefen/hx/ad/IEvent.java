package com.brarefen.hx.ad;

public interface IEvent
{
  public void excute(String action, Object data);

}
