MESSAGE "x".  
