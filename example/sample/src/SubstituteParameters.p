MESSAGE SUBSTITUTE("&1 and &2", "a").
