DISP "hello".
