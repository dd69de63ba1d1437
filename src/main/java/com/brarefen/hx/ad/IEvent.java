package com.brarefen.hx.ad;

public abstract interface IEvent
{
  public abstract void excute(String action, Object data);

}
