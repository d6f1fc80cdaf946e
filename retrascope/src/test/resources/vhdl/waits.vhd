library ieee; use ieee.std_logic_1164.all;
entity design is port (clk, x : in std_logic; q : out std_logic;
  a : out std_logic_vector(1 downto 0)); end entity;
architecture rtl of design is signal r : std_logic := '0'; begin
  reg : process (clk) begin if rising_edge(clk) then r <= x; end if; end process;
  seq : process begin
    a <= "00"; wait until rising_edge(clk);
    a <= "01"; wait until rising_edge(clk);
    a <= "10";
  end process;
  q <= r;
end architecture;
